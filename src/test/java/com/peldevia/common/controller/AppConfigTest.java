/*
 * Tests the configuration endpoints as the seed admin: menu trees from database rows or XML, the
 * organization tree, cached value lists with filters, SQL-backed lists, and runtime log levels.
 * Tests write their own rows with JdbcTemplate and remove them in finally blocks. System
 * properties set by a test are cleared there too, so they don't leak into later tests in the same
 * JVM.
 */
package com.peldevia.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

import org.caltadex.common.DataObject;
import org.caltadex.service.dbutils.ExDbUtils;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldevia.common.repository.support.SysMenuRepository;
import com.peldevia.common.service.AppConfigService;

/** Menu and organization trees, value lists, log levels and cache clearing. */
public class AppConfigTest extends AbstractWebTest {

	/**
	 * Uses the data source held by ExDbUtils, which is built from the jdbc.* configuration.
	 */
	private final JdbcTemplate jdbc = new JdbcTemplate(ExDbUtils.getDataSource());
	private Cookie[] cookies;

	@Before
	public void logIn() throws Exception {
		// Runs after the base class setUpMockMvc, which login depends on.
		cookies = login("admin", "admin123");
	}

	private String body(String url) throws Exception {
		// The body is returned as text, so a caller can parse it as an object or as an array.
		return mockMvc.perform(get(url).cookie(cookies)).andReturn().getResponse().getContentAsString();
	}

	private JSONObject menu(String query) throws Exception {
		// The query string is appended unencoded, and only the "menu" member of the answer is
		// kept.
		return JSON.parseObject(body("/api/data/admin/menu/tree?" + query)).getJSONObject("menu");
	}

	private static List<String> names(JSONObject node) {
		List<String> names = new ArrayList<String>();
		// Names keep the answer's order, so assertions also check ordering. A node without
		// "children" makes this loop throw NullPointerException.
		for (Object child : node.getJSONArray("children")) {
			names.add(((JSONObject) child).getString("name"));
		}
		return names;
	}

	private static List<String> keys(String json) {
		List<String> keys = new ArrayList<String>();
		// Expects a JSON array of objects that each carry keyName.
		for (Object row : JSON.parseArray(json)) {
			keys.add(((JSONObject) row).getString("keyName"));
		}
		return keys;
	}

	private long addMenu(String name, Object parentId, int seqno, boolean linkRole1) {
		// Inserts a menu row through the repository bean so the key comes the way the application
		// makes it. It can also grant the menu to role 1 directly. The caller must delete both
		// rows.
		DataObject row = new DataObject();
		row.put("menuName", name);
		row.put("menuType", "M");
		row.put("parentId", parentId);
		row.put("seqno", seqno);
		// Assumes doInsert answers the generated key as a Long.
		long id = (Long) wac.getBean(SysMenuRepository.class).doInsert(row);
		if (linkRole1) {
			jdbc.update("insert into b_rolemenu (roleId, menuId) values (1, ?)", id);
		}
		return id;
	}

	@Test
	public void menuTreeOfSeedRoleUser() throws Exception {
		JSONObject answer = JSON.parseObject(body("/api/data/admin/menu/tree?treeName=system"));
		assertEquals("Peldevia", answer.getString("companyName"));
		assertEquals("Peldevia Web Service", answer.getString("appTitle"));
		JSONObject root = answer.getJSONObject("menu");
		assertEquals("1", root.getString("nodeId"));
		// Expected children and their order for the seeded role.
		assertEquals(List.of("Users", "Home"), names(root));
		assertEquals("/admin/user.html", root.getJSONArray("children").getJSONObject(0).getString("url"));
	}

	@Test
	public void menuTreeJoinsRolesAndNestsSuperAdminSeesAll() throws Exception {
		// Builds Top with children Linked (seqno 1) and Unlinked (seqno 2). Linked gets the child
		// Nested. Only Linked and Nested are granted to role 1.
		long top = addMenu("Top", 0, 1, false);
		long linked = addMenu("Linked", top, 1, true);
		long nested = addMenu("Nested", linked, 1, true);
		long unlinked = addMenu("Unlinked", top, 2, false);
		try {
			// Without the property, only role-linked menus are expected, with Nested kept under
			// Linked.
			JSONObject root = menu("parentId=" + top);
			assertEquals(List.of("Linked"), names(root));
			assertEquals(List.of("Nested"), names(root.getJSONArray("children").getJSONObject(0)));

			// With admin=Super, every child is expected whatever its role links, ordered by seqno.
			System.setProperty("admin", "Super");
			root = menu("parentId=" + top);
			assertEquals(List.of("Linked", "Unlinked"), names(root));
			assertEquals(List.of("Nested"), names(root.getJSONArray("children").getJSONObject(0)));
		} finally {
			// Role links are deleted before the menu rows that they reference.
			System.clearProperty("admin");
			jdbc.update("delete from b_rolemenu where menuId in (?, ?)", linked, nested);
			jdbc.update("delete from b_menu where menuId in (?, ?, ?, ?)", top, linked, nested, unlinked);
		}
	}

	@Test
	public void menuTreeFromXmlForTestUserAndTestEnv() throws Exception {
		try {
			// admin=Test is expected to switch to the XML menu with its own localized names.
			System.setProperty("admin", "Test");
			JSONObject root = menu("treeName=system");
			assertEquals("系统管理", root.getString("name"));
			assertEquals(List.of("用户管理", "首页"), names(root));

			System.clearProperty("admin");
			// With admin cleared, app.env=test alone is expected to make the org tree come from
			// XML.
			System.setProperty("app.env", "test");
			assertEquals("组织机构", menu("treeName=org").getString("name"));
		} finally {
			System.clearProperty("admin");
			System.clearProperty("app.env");
		}
	}

	@Test
	public void menuTreeAndRightsFollowEachRequestsOwnUser() throws Exception {
		AppConfigService service = wac.getBean(AppConfigService.class);
		// Calls the service directly, outside any request, to check that the login user is held
		// per thread.
		service.setLoginUserId("admin");
		assertEquals(List.of("Users", "Home"), names((JSONObject) JSON.toJSON(service.getMenuTreeByRole("system", null))));
		// Setting a different user on another thread must not replace this thread's user, so the
		// right check below still sees admin.
		Thread otherRequest = new Thread(() -> service.setLoginUserId("nobody"));
		otherRequest.start();
		otherRequest.join();
		assertTrue(service.hasMenuRight("/admin/user.html"));

		// On this thread the user "nobody" is expected to get an empty system tree.
		service.setLoginUserId("nobody");
		assertEquals(List.of(), names((JSONObject) JSON.toJSON(service.getMenuTreeByRole("system", null))));
	}

	@Test
	public void organizationTreeFromXml() throws Exception {
		// The organization tree from XML is expected as one head node with one branch below it.
		JSONObject org = JSON.parseObject(body("/api/data/admin/organization/tree")).getJSONObject("organization");
		assertEquals("组织机构", org.getString("name"));
		assertEquals(List.of("总部"), names(org));
		assertEquals(List.of("分部"), names(org.getJSONArray("children").getJSONObject(0)));
	}

	@Test
	public void valueListAllOneAndCachedUntilCleared() throws Exception {
		assertEquals(List.of("1", "2"), keys(body("/api/data/valuelist/sex")));
		// The keyName parameter narrows the answer to a single object instead of an array.
		assertEquals("Female", JSON.parseObject(body("/api/data/valuelist/sex?keyName=2")).getString("valueText"));

		// The nanoTime suffix gives a type name that no other row uses.
		String type = "Type" + System.nanoTime();
		String insert = "insert into b_valuelist (typeName, keyName, valueText, seqno) values (?, ?, ?, ?)";
		try {
			jdbc.update(insert, type, "a", "A", 1);
			assertEquals(List.of("a"), keys(body("/api/data/valuelist/" + type)));
			jdbc.update(insert, type, "b", "B", 2);
			// The second row is not seen yet, because the first read cached the list.
			assertEquals(List.of("a"), keys(body("/api/data/valuelist/" + type)));

			// Clearing DataDictCache answers code 0, and the next read sees both rows.
			JSONObject cleared = json(mockMvc.perform(get("/api/clearCache/DataDictCache").cookie(cookies)));
			assertEquals(0, cleared.getIntValue("resultCode"));
			assertEquals(List.of("a", "b"), keys(body("/api/data/valuelist/" + type)));
		} finally {
			jdbc.update("delete from b_valuelist where typeName = ?", type);
		}
		JSONObject unknown = json(mockMvc.perform(get("/api/clearCache/NoSuchCache").cookie(cookies)));
		// An unknown cache name is expected to answer code 400.
		assertEquals(400, unknown.getIntValue("resultCode"));
	}

	@Test
	public void cityAndDistrictFiltersWidenToPrefix() throws Exception {
		// Filter 110000 is expected to return keys 110000 and 110100, so it matches more than the
		// exact key. On sex, filter 2 answers only key 2.
		assertEquals(List.of("110000", "110100"), keys(body("/api/data/valuelist/city?filter=110000")));
		assertEquals("Beijing", JSON.parseObject(body("/api/data/valuelist/city?keyName=110000")).getString("valueText"));
		assertEquals(List.of("110101", "110102"), keys(body("/api/data/valuelist/district?filter=110100")));
		assertEquals(List.of("2"), keys(body("/api/data/valuelist/sex?filter=2")));
	}

	@Test
	public void valueListFromSqlTemplate() throws Exception {
		JSONArray rows = JSON.parseArray(body("/api/data/valuelist/table/orgList"));
		assertEquals("1001", rows.getJSONObject(0).getString("keyName"));
		assertEquals("Head Office", rows.getJSONObject(0).getString("valueText"));
		// An unknown list name answers an empty array, not an error object.
		assertEquals("[]", body("/api/data/valuelist/table/noSuchList"));
	}

	private JSONObject setLevel(String config) throws Exception {
		// configList is a JSON array string of "logger=level" entries, and each call here sends
		// one entry.
		return json(mockMvc.perform(post("/api/log4j/config").cookie(cookies).param("configList", "[\"" + config + "\"]")));
	}

	@Test
	public void logLevelTakesEffect() throws Exception {
		org.slf4j.Logger logger = LoggerFactory.getLogger(AppConfigController.class);
		try {
			// Starts from info so the debug check has a known state.
			setLevel("com.peldevia=info");
			assertFalse(logger.isDebugEnabled());
			assertEquals("日志级别配置成功", setLevel("com.peldevia=debug").getString("respMsg"));
			assertTrue(logger.isDebugEnabled());
		} finally {
			// Restores info even when an assertion fails, so later tests see debug off.
			setLevel("com.peldevia=info");
		}
		assertFalse(logger.isDebugEnabled());
	}

	@Test
	public void logLevelOfUnconfiguredLoggerLeavesItsParentAlone() throws Exception {
		try {
			setLevel("com.peldevia.common.service=debug");
			assertTrue(LoggerFactory.getLogger(AppConfigService.class).isDebugEnabled());
			// Raising the service package must leave the sibling controller package at its own
			// level.
			assertFalse(LoggerFactory.getLogger(AppConfigController.class).isDebugEnabled());
		} finally {
			setLevel("com.peldevia.common.service=info");
		}
	}
}
