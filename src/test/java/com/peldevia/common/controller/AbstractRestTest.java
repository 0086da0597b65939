package com.peldevia.common.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Logged in as the seed admin; rest(url, name, value, ...) posts through the filter and parses the answer. */
public abstract class AbstractRestTest extends AbstractWebTest {
	/**
	 * Unique per test instance, so rows a test creates can be found and removed by this value.
	 */
	protected final String tag = "rest" + System.nanoTime();
	private Cookie[] cookies;

	@Before
	public void logIn() throws Exception {
		cookies = login("admin", "admin123");
	}

	protected JSONObject rest(String url, String... params) {
		return JSON.parseObject(body(url, params));
	}

	protected String body(String url, String... params) {
		MockHttpServletRequestBuilder request = post(url).cookie(cookies);
		// params are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last name.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		try {
			return mockMvc.perform(request).andReturn().getResponse().getContentAsString();
		} catch (Exception ex) {
			// Made unchecked so the helpers need no throws clause.
			throw new RuntimeException(ex);
		}
	}

	/** Inserts a row through /save and answers its key. */
	protected long insert(String object, String pk, String... params) {
		// pk names the key member of the answer; if it is missing, getLongValue gives 0.
		return rest("/api/rest/" + object + "/save", params).getLongValue(pk);
	}
}
