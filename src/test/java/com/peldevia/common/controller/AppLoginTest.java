/*
 * Tests password login, logout and the signed token endpoints against real b_user rows. Each test
 * adds users through addUser with nanoTime-based login ids, and the users list records them.
 * cleanUp runs after every test and deletes those users with their b_syslog rows. Token calls
 * carry an md5 signature built from appId, app key, nonce and time. signed sends these as form
 * parameters and tokenCall as a JSON body.
 */
package com.peldevia.common.controller;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.caltadex.common.utils.ExCacheUtils;
import org.caltadex.common.utils.ExDigestUtils;
import org.caltadex.service.dbutils.ExDbUtils;
import org.junit.After;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Password login, logout, token create, verify and remove. */
public class AppLoginTest extends AbstractWebTest {
	/**
	 * APP and KEY are the app account whose signatures the tests expect to be accepted.
	 */
	static final String APP = "testApp", KEY = "testAppKey", CREATE = "/api/login/token/create";
	/**
	 * JUnit creates a new instance per test method, so this list only holds that test's users.
	 */
	final List<String> users = new ArrayList<>();

	/** An Enabled b_user row of one's own; dropUsers removes it and its b_syslog rows. */
	public static String addUser(List<String> users, String loginId, String password, String email) throws SQLException {
		// Stores the password as given, so tests choose whether it is plain or 32-character md5
		// form. Each user gets orgCode 1001 and Enabled status.
		ExDbUtils.update("insert into b_user (loginId, password, userName, orgCode, email, status) values (?,?,?,'1001',?,'Enabled')",
				new Object[] { loginId, password, "U" + loginId, email });
		users.add(loginId);
		return loginId;
	}

	public static void dropUsers(List<String> users) throws SQLException {
		for (String id : users) {
			ExDbUtils.update("delete from b_user where loginId = ?", new Object[] { id });
			// Log rows are removed by actionBy, because each login attempt is expected to write
			// one under the login id.
			ExDbUtils.update("delete from b_syslog where actionBy = ?", new Object[] { id });
		}
	}

	@After
	public void cleanUp() throws SQLException {
		dropUsers(users);
	}

	static String uid() {
		// Based on System.nanoTime so that repeated runs don't hit rows left behind by earlier
		// ones.
		return "user" + System.nanoTime();
	}

	JSONObject loginJson(String url, String loginId, String password) throws Exception {
		return json(mockMvc.perform(post(url).param("loginId", loginId).param("password", password)));
	}

	static MockHttpServletRequestBuilder signed(String appId, String appKey) {
		String nonce = "4711", time = String.valueOf(System.currentTimeMillis());
		// The signature is md5Hex of appId, appKey, nonce and time joined, for example "testApp" +
		// "testAppKey" + "4711" + the current millis.
		return post(CREATE).param("appId", appId).param("nonce", nonce).param("time", time)
				.param("sign", ExDigestUtils.md5Hex(appId + appKey + nonce + time));
	}

	/** Signed JSON body as RemoteTokenServiceImpl posts it. */
	JSONObject tokenCall(String url, String appKey, String token) throws Exception {
		JSONObject body = new JSONObject();
		// The token to verify or remove goes inside a nested tokenInfo object.
		body.put("tokenInfo", Collections.singletonMap("token", token));
		body.put("appId", APP);
		body.put("time", System.currentTimeMillis());
		body.put("nonce", 1234567890L);
		// nonce and time are numbers in the body, but they are joined as their decimal text when
		// building the signature.
		body.put("sign", ExDigestUtils.md5Hex(APP + appKey + body.get("nonce") + body.get("time")));
		return json(mockMvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body.toJSONString())));
	}

	@Test
	public void passwordLoginSetsFiveCookiesAndLogsEachTry() throws Exception {
		MockHttpServletResponse ok = mockMvc.perform(post("/api/login/userPassword").param("loginId", "admin")
				.param("password", "admin123")).andReturn().getResponse();
		assertEquals(0, JSON.parseObject(ok.getContentAsString()).getIntValue("resultCode"));
		// The token cookie must hold the same value as userToken in the body.
		assertEquals(JSON.parseObject(ok.getContentAsString()).getString("userToken"), ok.getCookie("LTJ_WEBOA_LOGIN_TOKEN").getValue());
		assertEquals("admin", ok.getCookie("LTJ_WEBOA_LOGIN_ID").getValue());
		assertEquals("1001", ok.getCookie("LTJ_WEBOA_USER_ORGANIZATION").getValue());
		assertEquals("Administrator", ok.getCookie("LTJ_WEBOA_USER_NAME").getValue());
		assertNotNull(ok.getCookie("LTJ_WEBOA_CONTEXT_PATH"));

		String id = addUser(users, uid(), "plainPw", null);
		assertEquals(0, loginJson("/api/login/userPassword", id, "plainPw").getIntValue("resultCode"));
		// An empty password must fail with code 50001.
		JSONObject wrong = loginJson("/api/login/userPassword", id, "");
		assertEquals(50001, wrong.getIntValue("resultCode"));
		assertEquals("登录失败，密码不正确", wrong.getString("resultMsg"));
		// Each attempt is logged under the login action, so ordering by syslogId gives the success
		// and then the failure.
		List<Object> log = ExDbUtils.query("select description from b_syslog where actionBy = ? and action = '登录系统' order by syslogId",
				new Object[] { id }).stream().map(r -> r.get("description")).collect(Collectors.toList());
		assertEquals(Arrays.asList("成功", "失败"), log);
	}

	@Test
	public void loginIdColumnAndMd5Passwords() throws Exception {
		// Builds "19" plus nine zero-padded digits from nanoTime mod 10^9. For example, 12345
		// gives "19000012345".
		String mobile = String.format("19%09d", System.nanoTime() % 1000000000L), email = uid() + "@example.com";
		addUser(users, mobile, "mobPw", null); // findByMobile looks the number up as loginId
		addUser(users, uid(), "mailPw", email);
		assertEquals(mobile, loginJson("/api/login/mobile", mobile, "mobPw").getString("loginId"));
		// The loginId field also accepts the user's email.
		assertEquals(0, loginJson("/api/login/userPassword", email, "mailPw").getIntValue("resultCode"));
		assertEquals("admin", loginJson("/api/login/userPassword", "admin@example.com", "admin123").getString("loginId"));
		// a 32-character stored password is compared with the md5 of the one sent, a shorter one as is
		assertEquals(50001, loginJson("/api/login/userPassword", "admin", "01aaacfa5159477ac1c6c3a1a7b2de18").getIntValue("resultCode"));
		// mailPw is stored short, so sending its md5 is compared as is and fails.
		assertEquals(50001, loginJson("/api/login/userPassword", email, ExDigestUtils.md5Hex("mailPw")).getIntValue("resultCode"));
	}

	@Test
	public void logoutRemovesTokenAndCookies() throws Exception {
		String id = addUser(users, uid(), "pw", null);
		Cookie[] cookies = login(id, "pw");
		String token = Arrays.stream(cookies).filter(c -> c.getName().equals("LTJ_WEBOA_LOGIN_TOKEN")).findFirst().get().getValue();
		MockHttpServletResponse out = mockMvc.perform(get("/api/logout").cookie(cookies)).andReturn().getResponse();
		assertEquals("退出成功", JSON.parseObject(out.getContentAsString()).getString("resultMsg"));
		// Logout answers the same five cookies as login, each with max age 0 so the browser drops
		// them.
		assertEquals(5, out.getCookies().length);
		for (Cookie c : out.getCookies()) {
			assertEquals(0, c.getMaxAge());
		}
		// The token leaves UserTokenCache. The old cookies then get 40002, which differs from the
		// 40001 given without cookies.
		assertNull(ExCacheUtils.getData("UserTokenCache", token));
		assertEquals(40002, json(mockMvc.perform(get("/api/index").cookie(cookies))).getIntValue("resultCode"));
	}

	@Test
	public void tokenCreateGivesUserOrAppToken() throws Exception {
		// With user credentials in bizData the answer is a user token. Without bizData it is an
		// app token, and the two must differ.
		JSONObject user = json(mockMvc.perform(signed(APP, KEY).param("bizData", "{\"userLoginId\":\"admin\",\"userPassword\":\"admin123\"}")));
		assertEquals("获取用户登录令牌成功", user.getString("resultMsg"));
		assertEquals("admin", user.getString("loginId"));
		JSONObject app = json(mockMvc.perform(signed(APP, KEY)));
		assertEquals("获取系统通讯令牌成功", app.getString("resultMsg"));
		assertEquals("Test App", app.getString("appName"));
		assertNotEquals(user.getString("token"), app.getString("token"));
	}

	@Test
	public void signMustComeFromALockedAppAccount() throws Exception {
		// Three pairs are tried: the right app with a wrong key, an unknown app, and a user login
		// id as appId with a 32-character key.
		String[][] bad = { { APP, "wrongKey" }, { "noSuchApp", KEY }, { "admin", "01aaacfa5159477ac1c6c3a1a7b2de18" } };
		for (String[] b : bad) {
			assertEquals("验签失败,AppID或AppKey不正确", json(mockMvc.perform(signed(b[0], b[1]))).getString("resultMsg"));
		}
		// A valid signature with a wrong user password gives the login-failed message instead.
		JSONObject badUser = json(mockMvc.perform(signed(APP, KEY).param("bizData", "{\"userLoginId\":\"admin\",\"userPassword\":\"x\"}")));
		assertEquals("登录失败,帐号或密码不正确", badUser.getString("resultMsg"));
		// The token "t" plays no part here, because the wrong key alone is expected to answer
		// 16801.
		assertEquals(16801, tokenCall("/api/login/token/verify", "wrongKey", "t").getIntValue("resultCode"));
		assertEquals(16801, tokenCall("/api/login/token/remove", "wrongKey", "t").getIntValue("resultCode"));
	}

	@Test
	public void tokenVerifyAnswersTheTokenData() throws Exception {
		String id = addUser(users, uid(), "pw", null);
		String token = loginJson("/api/login/userPassword", id, "pw").getString("userToken");
		JSONObject data = tokenCall("/api/login/token/verify", KEY, token);
		assertEquals(id, data.getString("loginUserId"));
		assertEquals(token, data.getString("token"));
		// The token data carries an expiry that is later than now.
		assertTrue(data.getLongValue("expiredTime") > System.currentTimeMillis());
	}

	@Test
	public void tokenRemoveEndsTheToken() throws Exception {
		String id = addUser(users, uid(), "pw", null);
		String token = loginJson("/api/login/userPassword", id, "pw").getString("userToken");
		assertEquals("清除TOKEN成功", tokenCall("/api/login/token/remove", KEY, token).getString("resultMsg"));
		// After removal, verify answers without a token member.
		assertNull(tokenCall("/api/login/token/verify", KEY, token).getString("token"));
	}
}
