/*
 * Runs the sysUser get, save and delete cycle through the IControllerTest steps, then a save, get
 * and delete round trip on other repositories. save is expected to insert when no key is sent and
 * to update when it is. Parameters that are not columns, such as bogus and roleIds, stay out of
 * the row, while roleIds is written to b_userrole.
 */
package com.peldevia.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.caltadex.service.dbutils.ExDbUtils;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSONObject;
import com.peldevia.test.IControllerTest;

/** REST get, save (insert/update) and delete; sysUser keeps b_userrole in step from roleIds. */
public class RestCrudTest extends AbstractRestTest implements IControllerTest {
	private final JdbcTemplate jdbc = new JdbcTemplate(ExDbUtils.getDataSource());

	private List<Integer> roleIds(long userId) {
		// Role ids come back ordered so that list comparisons are stable.
		return jdbc.queryForList("select roleId from b_userrole where userId = ? order by roleId", Integer.class, userId);
	}

	@Override
	public long doInsert() {
		// No userId is sent, so this is an insert, and roleIds "1" links role 1.
		JSONObject answer = rest("/api/rest/sysUser/save", "loginId", tag, "roleIds", "1", "bogus", "x");
		assertEquals(answer.toJSONString(), "insert", answer.getString("action"));
		JSONObject row = answer.getJSONObject("ROW");
		assertEquals(tag, row.getString("loginId"));
		// ROW holds stored columns only, with no echo of the extra parameters.
		assertFalse(row.containsKey("bogus") || row.containsKey("roleIds"));
		long userId = answer.getLongValue("userId");
		assertEquals(userId, row.getLongValue("userId"));
		assertEquals(Arrays.asList(1), roleIds(userId));
		return userId;
	}

	@Override
	public int doUpdate(long id) {
		// "1, 9" with a space is expected to link roles 1 and 9 in place of the earlier set.
		// loginId is not sent, so it keeps its inserted value.
		JSONObject answer = rest("/api/rest/sysUser/save", "userId", "" + id, "userName", tag, "roleIds", "1, 9", "bogus", "x");
		assertEquals(answer.toJSONString(), "update", answer.getString("action"));
		JSONObject row = rest("/api/rest/sysUser/get", "userId", "" + id).getJSONObject("rowData");
		assertEquals(tag, row.getString("userName"));
		assertEquals(tag, row.getString("loginId"));
		assertEquals(Arrays.asList(1, 9), roleIds(id));
		return answer.getIntValue("resultCode");
	}

	@Override
	public int doDelete(long id) {
		JSONObject answer = rest("/api/rest/sysUser/delete", "userId", "" + id);
		assertEquals("deleted", answer.getString("resultMsg"));
		// Deleting the user also removes its b_userrole rows.
		assertTrue(roleIds(id).isEmpty());
		return answer.getIntValue("resultCode");
	}

	@Test
	@Override
	public void testCreateAndUpdateAndDelete() {
		long id = doInsert();
		try {
			// The delete in finally runs even when the update assertions fail.
			assertEquals(0, doUpdate(id));
		} finally {
			assertEquals(0, doDelete(id));
		}
		// the row is gone: get answers an empty row, delete -1
		assertTrue(rest("/api/rest/sysUser/get", "userId", "" + id).getJSONObject("rowData").isEmpty());
		// Deleting a row that is already gone answers -1.
		assertEquals(-1, rest("/api/rest/sysUser/delete", "userId", "" + id).getIntValue("resultCode"));
	}

	@Test
	public void everyRepositorySavesGetsAndDeletes() {
		// Each case names the object, its key column, and a text column that is set on insert and
		// changed by save.
		String[][] cases = { { "sysRole", "roleId", "roleName" }, { "sysMenu", "menuId", "menuName" },
				{ "sysOrganization", "orgId", "orgName" }, { "sysValueList", "valueListID", "typeName" },
				{ "sysVariable", "variableId", "variableName" }, { "sysLog", "syslogId", "action" },
				{ "scheduleJobLog", "schedulejobLogId", "jobName" } };
		for (String[] c : cases) {
			String url = "/api/rest/" + c[0] + "/";
			String id = "" + insert(c[0], c[1], c[2], tag);
			// Sending the key makes this save an update, changing the text column to the tag plus
			// "b".
			rest(url + "save", c[1], id, c[2], tag + "b");
			assertEquals(c[0], tag + "b", rest(url + "get", c[1], id).getJSONObject("rowData").getString(c[2]));
			assertEquals(c[0], "deleted", rest(url + "delete", c[1], id).getString("resultMsg"));
		}
	}
}
