/*
 * Sends requests through MockMvc and reads only the redirect URL; null means the filter let the
 * request through. The tests cover public URL patterns, login redirects that carry the original
 * URL in backtoUrl, expired tokens, menu rights and the super-admin switch. Users made by loginNew
 * are recorded in users and dropped after each test. The system properties a test sets are cleared
 * after each test as well, so one test's settings do not leak into the next.
 */
package com.peldevia.common.servlet;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

import org.caltadex.common.utils.ExCacheUtils;
import org.caltadex.service.dbutils.ExDbUtils;
import org.caltadex.service.token.impl.LocalTokenServiceImpl;
import org.junit.After;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.peldevia.common.controller.AbstractWebTest;
import com.peldevia.common.controller.AppLoginTest;

/** PageSecurityFilter on every URL. */
public class PageSecurityFilterTest extends AbstractWebTest {
	/**
	 * Expected redirect for a logged-in user with no right to the URL; the msg parameter stays
	 * percent-encoded exactly as the filter emits it.
	 */
	static final String ERROR = "/error.html?msg=%E6%9C%AA%E6%89%BE%E5%88%B0URL%E8%AE%BF%E9%97%AE%E6%9D%83%E9%99%90%E4%BF%A1%E6%81%AF";
	final List<String> users = new ArrayList<>();
	String superId;

	@After
	public void cleanUp() throws Exception {
		AppLoginTest.dropUsers(users);
		System.clearProperty("filter.login.url");
		// superId is set only by the super-admin test, and its value is used as a system property
		// name, so it is cleared under that same name.
		if (superId != null) {
			System.clearProperty(superId);
		}
	}

	String redirect(MockHttpServletRequestBuilder request) throws Exception {
		return mockMvc.perform(request).andReturn().getResponse().getRedirectedUrl();
	}

	Cookie[] loginNew() throws Exception {
		// nanoTime keeps each login id unique across runs, and addUser records the id in users for
		// cleanup.
		String id = AppLoginTest.addUser(users, "filteruser" + System.nanoTime(), "pw", null);
		return login(id, "pw");
	}

	@Test
	public void filterSendsToLoginOrErrorPage() throws Exception {
		assertNull(redirect(get("/login.html")));
		// An anonymous request for a protected page goes to login with its full absolute URL,
		// query included, URL-encoded into backtoUrl.
		assertEquals("/login.html?backtoUrl=" + URLEncoder.encode("http://localhost/admin/user.html?a=1", "UTF-8"),
				redirect(get("/admin/user.html?a=1")));
		assertTrue(redirect(get("/admin/user.html").cookie(new Cookie("LTJ_WEBOA_LOGIN_TOKEN", "noSuchToken"))).startsWith("/login.html?"));
		assertEquals(ERROR, redirect(get("/admin/user.html").cookie(loginNew())));
		assertNull(redirect(get("/admin/user.html").cookie(login("admin", "admin123"))));
	}

	@Test
	public void publicUrlPatterns() throws Exception {
		for (String url : new String[] { "/", "/logout.html", "/assets/js/a.js", "/api/login/x", "/api/index", "/error.html" }) {
			assertNull(url, redirect(get(url)));
		}
		// Near misses of the public patterns must still redirect: a longer api path, login.html
		// under another folder, the bare assets path, and signin.html before it is configured as
		// the login page.
		for (String url : new String[] { "/api/indexx", "/x/login.html", "/assets", "/signin.html" }) {
			assertNotNull(url, redirect(get(url)));
		}
		System.setProperty("filter.login.url", "/signin.html");
		assertNull(redirect(get("/signin.html")));
		assertTrue(redirect(get("/index.html")).startsWith("/signin.html?backtoUrl="));
	}

	@Test
	public void expiredTokenIsRefusedAndDropped() throws Exception {
		// A negative lifetime yields a token that is already expired; the property is cleared
		// right away so tokens issued later live normally.
		System.setProperty("token.userTokenLiveMinutes", "-1");
		String token;
		try {
			token = new LocalTokenServiceImpl().getUserToken("expireduser" + System.nanoTime(), null, null);
		} finally {
			System.clearProperty("token.userTokenLiveMinutes");
		}
		assertTrue(redirect(get("/index.html").cookie(new Cookie("LTJ_WEBOA_LOGIN_TOKEN", token))).startsWith("/login.html?"));
		// The filter must also evict the expired token from UserTokenCache, not only refuse the
		// request.
		assertNull(ExCacheUtils.getData("UserTokenCache", token));
	}

	@Test
	public void menuRightApiPathsAndSuperAdmin() throws Exception {
		Cookie[] user = loginNew();
		// The first cookie is the login id cookie. Its value is used as a system property name,
		// which marks this user as Super further down.
		superId = user[0].getValue();
		assertEquals("LTJ_WEBOA_LOGIN_ID", user[0].getName());
		assertNull(redirect(get("/index.html").cookie(user))); // b_menu row with isPublic Y
		String api = "/api/testmenu" + System.nanoTime();
		ExDbUtils.update("insert into b_menu (menuName, menuUrl, isPublic) values ('testmenu', ?, 'N')", new Object[] { api });
		try {
			assertNull(redirect(get(api).cookie(user))); // /api paths take the service interface right
		} finally {
			ExDbUtils.update("delete from b_menu where menuUrl = ?", new Object[] { api });
		}
		assertEquals(ERROR, redirect(get("/admin/user.html").cookie(user)));
		System.setProperty(superId, "Super");
		assertNull(redirect(get("/admin/user.html").cookie(user)));
	}
}
