/*
 * Base for tests that load the root and MVC Spring contexts as a parent and child pair and drive
 * requests through MockMvc, with PageSecurityFilter in front. JUnit 4 runs superclass @Before
 * methods first, so mockMvc is rebuilt before any subclass @Before runs. Subclass login steps can
 * therefore call login safely. login and json sit on top of mockMvc for subclasses.
 */
package com.peldevia.common.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldevia.common.servlet.PageSecurityFilter;

/**
 * The program as web.xml joins it: root context (spring/appContext.xml), the MVC context
 * (spring/mvc-servlet.xml) and PageSecurityFilter in front, on the MariaDB of config.properties.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:spring/appContext.xml"),
		@ContextConfiguration("classpath:spring/mvc-servlet.xml") })
public abstract class AbstractWebTest {

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mockMvc;

	@Before
	public void setUpMockMvc() {
		// A new filter instance is made for each build, and every mock request passes through it
		// before reaching the controllers.
		mockMvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(new PageSecurityFilter()).build();
	}

	/** Logs in through /api/login/userPassword and returns the cookies it set. */
	protected Cookie[] login(String loginId, String password) throws Exception {
		// Only the response cookies come back. Passing them to later requests makes those requests
		// run as this user.
		return mockMvc.perform(post("/api/login/userPassword").param("loginId", loginId).param("password", password))
				.andReturn().getResponse().getCookies();
	}

	protected JSONObject json(org.springframework.test.web.servlet.ResultActions actions) throws Exception {
		// Parses the whole body as one JSON object, so a body holding a JSON array or plain text
		// fails here.
		return JSON.parseObject(actions.andReturn().getResponse().getContentAsString());
	}
}
