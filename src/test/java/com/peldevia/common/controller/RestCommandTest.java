/*
 * Tests the command endpoint. saveRoleMenus replaces a role's menu links from a comma list, and an
 * unknown command answers -1 naming the command. sysMenu batchDelete removes menus by id. Rows
 * carry the test's unique tag and are removed in finally.
 */
package com.peldevia.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.caltadex.service.dbutils.ExDbUtils;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONObject;

/** /api/rest/{object}/command (sysRole saveRoleMenus, sysMenu batchDelete). */
public class RestCommandTest extends AbstractRestTest {
	private final JdbcTemplate jdbc = new JdbcTemplate(ExDbUtils.getDataSource());

	private List<Long> menuIds(long roleId) {
		// Ordered by menuId so the list comparison doesn't depend on insert order.
		return jdbc.queryForList("select menuId from b_rolemenu where roleId = ? order by menuId", Long.class, roleId);
	}

	@Test
	public void commandsSaveRoleMenusAndBatchDeleteMenus() {
		long roleId = insert("sysRole", "roleId", "roleName", tag);
		long m1 = insert("sysMenu", "menuId", "menuName", tag);
		long m2 = insert("sysMenu", "menuId", "menuName", tag);
		String role = "/api/rest/sysRole/command";
		try {
			// The doubled comma leaves an empty item, which must be skipped, so roles link to m1
			// and m2.
			JSONObject saved = rest(role, "command", "saveRoleMenus", "roleId", "" + roleId, "menuIds", m1 + ",," + m2);
			assertEquals(0, saved.getIntValue("resultCode"));
			assertEquals(Arrays.asList(m1, m2), menuIds(roleId));
			// The leading space is trimmed, and the list replaces the earlier links, leaving only
			// m2.
			rest(role, "command", "saveRoleMenus", "roleId", "" + roleId, "menuIds", " " + m2);
			assertEquals(Arrays.asList(m2), menuIds(roleId));

			JSONObject unknown = rest(role, "command", "noSuchCommand", "roleId", "" + roleId);
			assertEquals(-1, unknown.getIntValue("resultCode"));
			assertTrue(unknown.getString("resultMsg").contains("noSuchCommand"));

			JSONObject deleted = rest("/api/rest/sysMenu/command", "command", "batchDelete", "rowIds", m1 + "," + m2);
			assertEquals("删除目录成功", deleted.getString("resultMsg"));
			assertEquals(0, jdbc.queryForObject("select count(*) from b_menu where menuName = ?", Integer.class, tag).intValue());
		} finally {
			// Removes whatever is left if an assertion failed partway through.
			jdbc.update("delete from b_menu where menuName = ?", tag);
			jdbc.update("delete from b_rolemenu where roleId = ?", roleId);
			rest("/api/rest/sysRole/delete", "roleId", "" + roleId);
		}
	}
}
