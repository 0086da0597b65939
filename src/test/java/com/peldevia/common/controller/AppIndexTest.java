/*
 * Calls /api/index without cookies and expects code 40001 along with the request URL. Logged in as
 * the seed admin, it expects the application settings.
 */
package com.peldevia.common.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class AppIndexTest extends AbstractWebTest {

	@Test
	public void indexAnswersLoginCheckThenConfig() throws Exception {
		JSONObject anonymous = json(mockMvc.perform(get("/api/index")));
		assertEquals(40001, anonymous.getIntValue("resultCode"));
		assertEquals("http://localhost/api/index", anonymous.getString("requestUrl"));

		JSONObject config = json(mockMvc.perform(get("/api/index").cookie(login("admin", "admin123"))));
		assertEquals("peldevia", config.getString("appName"));
		assertEquals("Peldevia Web Service", config.getString("appTitle"));
		assertEquals("1.0.0", config.getString("appVer"));
		assertEquals("Peldevia", config.getString("companyName"));
		// Expected as an empty string, not a missing member.
		assertEquals("", config.getString("wxCorpId"));
	}
}
