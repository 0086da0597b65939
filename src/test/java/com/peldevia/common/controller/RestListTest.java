/*
 * Tests /api/rest/{object}/list with named filters: where-clause queries, tree-building queries,
 * paging with named parameters, and the error for an unknown filter. list requires resultCode 0
 * and returns the raw answer, so assertions match JSON fragments in the text.
 */
package com.peldevia.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** /api/rest/{object}/list with named queries. */
public class RestListTest extends AbstractRestTest {

	private String list(String object, String... params) {
		String answer = body("/api/rest/" + object + "/list", params);
		// The raw answer is the failure message, which shows what came back.
		assertEquals(answer, 0, JSON.parseObject(answer).getIntValue("resultCode"));
		return answer;
	}

	@Test
	public void listServesWhereClauseAndMethodQueries() {
		assertTrue(list("sysValueList", "filter", "byType", "typename", "sex").contains("\"valueText\":\"Female\""));
		assertTrue(list("sysUser", "filter", "activedUser").contains("\"loginId\":\"admin\""));
		assertTrue(list("sysOrganization", "filter", "queryOrgTree").contains("[{\"children\":[],\"name\":\"Branch Office\""));
		assertTrue(list("sysOrganization", "filter", "queryChildren", "orgId", "1").contains("\"orgCode\":\"100101\""));
		assertTrue(list("sysRole", "filter", "queryRoleList").contains("\"roleName\":\"Administrators\""));
		assertTrue(list("sysRole", "filter", "queryUsersByRole", "roleId", "1").contains("\"userId\":1,"));
		// A filter name with a leading "#" is also expected to resolve.
		assertTrue(list("sysRole", "filter", "#queryMenusByRole", "roleId", "1").contains("{\"menuId\":2}"));
		assertTrue(list("sysMenu", "filter", "queryMenuTree").contains("\"name\":\"System\""));
		assertTrue(list("sysMenu", "filter", "queryMenuItemTree").contains("[{\"children\":[],\"name\":\"Users\""));
		assertTrue(list("sysUser", "filter", "queryUsersByOrgId", "orgId", "1").contains("\"orgName\":\"Head Office\""));
		assertTrue(list("sysValueList", "filter", "queryTypeTree").contains("\"nodeId\":\"sex\""));
		// The object name may carry a path prefix and still reach the same repository.
		assertTrue(list("common/sysUser", "filter", "activedUser").contains("\"loginId\":\"admin\""));
		// no filter is "all": 1=0 on sysUser
		assertTrue(list("sysUser").contains("\"rows\":[]"));
	}

	@Test
	public void whereClauseIsPagedWithBoundParametersAndUnknownFilterRefused() {
		long[] ids = new long[3];
		for (int i = 0; i < ids.length; i++) {
			// Adds three rows sharing the tag as type, with keys k0 to k2 and seqno 0 to 2.
			ids[i] = insert("sysValueList", "valueListID", "typeName", tag, "keyName", "k" + i, "seqno", "" + i);
		}
		long variableId = insert("sysVariable", "variableId", "variableName", tag);
		try {
			// With pageSize 2, page 0 would hold k0 and k1, so pageIndex 1 holds only k2, while
			// total still counts all 3 rows.
			JSONObject page = rest("/api/rest/sysValueList/list", "filter", "byType", "typename", tag, "pageIndex", "1",
					"pageSize", "2");
			assertEquals(3, page.getIntValue("total"));
			assertEquals(1, page.getJSONArray("rows").size());
			assertEquals("k2", page.getJSONArray("rows").getJSONObject(0).getString("keyName"));
			// the parameter name is "typename": another name binds nothing
			assertEquals(0, rest("/api/rest/sysValueList/list", "filter", "byType", "typeName", tag).getIntValue("total"));
			// a repository without its own "all" lists its rows, newest first
			assertTrue(list("sysVariable").contains(tag));
		} finally {
			rest("/api/rest/sysVariable/delete", "variableId", "" + variableId);
			for (long id : ids) {
				rest("/api/rest/sysValueList/delete", "valueListID", "" + id);
			}
		}
		JSONObject unknown = rest("/api/rest/sysUser/list", "filter", "noSuchQuery");
		// An unknown filter answers 60001, with the filter name in the message.
		assertEquals(60001, unknown.getIntValue("resultCode"));
		assertTrue(unknown.getString("resultMsg").contains("noSuchQuery"));
	}
}
