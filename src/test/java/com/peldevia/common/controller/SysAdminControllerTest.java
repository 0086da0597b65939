/*
 * Checks the role-menu service endpoints end to end. A role is created with the inherited insert
 * helper and two b_rolemenu rows are written straight through JdbcTemplate. findByRoleId must then
 * return both rows, and deleteByRoleId must report how many rows it removed.
 */
package com.peldevia.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.caltadex.service.dbutils.ExDbUtils;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** /api/service/app/roleMenu/findByRoleId and deleteByRoleId. */
public class SysAdminControllerTest extends AbstractRestTest {

	@Test
	public void roleMenuAdminFindsAndDeletesTheRoleMenus() {
		JdbcTemplate jdbc = new JdbcTemplate(ExDbUtils.getDataSource());
		String roleId = "" + insert("sysRole", "roleId", "roleName", tag);
		try {
			jdbc.update("insert into b_rolemenu (roleId, menuId) values (?, 1), (?, 2)", roleId, roleId);
			JSONArray rows = rest("/api/service/app/roleMenu/findByRoleId", "roleId", roleId).getJSONArray("rows");
			// Menu ids are sorted before the comparison because the test does not rely on the
			// order of the returned rows.
			assertEquals(Arrays.asList(1, 2), rows.stream().map(r -> ((JSONObject) r).getInteger("menuId")).sorted()
					.collect(Collectors.toList()));
			assertEquals(roleId, rows.getJSONObject(0).getString("roleId"));

			// The first delete reports 2, one for each row inserted above.
			assertEquals(2, rest("/api/service/app/roleMenu/deleteByRoleId", "roleId", roleId).getIntValue("result"));
			assertTrue(rest("/api/service/app/roleMenu/findByRoleId", "roleId", roleId).getJSONArray("rows").isEmpty());
			// A repeated delete on the now-empty role must report 0 rather than fail.
			assertEquals(0, rest("/api/service/app/roleMenu/deleteByRoleId", "roleId", roleId).getIntValue("result"));
		} finally {
			// The finally block removes the rows and the role even when an assertion fails, so a
			// rerun starts from the same state.
			jdbc.update("delete from b_rolemenu where roleId = ?", roleId);
			rest("/api/rest/sysRole/delete", "roleId", roleId);
		}
	}
}
