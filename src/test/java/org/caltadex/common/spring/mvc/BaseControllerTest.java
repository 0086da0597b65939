/*
 * Checks how BaseController turns a mock request into a Command and how validateCommand judges
 * that Command. Parameters may come from the query string, a form body, a JSON text body or an
 * encoded bizData parameter. Validation rejects an old timestamp, a signature that does not match,
 * and a token that was never issued or has expired. TOKEN is issued once for the class.
 */
package org.caltadex.common.spring.mvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.net.URLEncoder;
import java.util.Date;

import org.caltadex.common.Command;
import org.caltadex.common.OperationException;
import org.caltadex.common.utils.ExDateUtils;
import org.caltadex.common.utils.ExDigestUtils;
import org.caltadex.service.token.impl.LocalTokenServiceImpl;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.peldevia.test.YgTestCase;

public class BaseControllerTest extends YgTestCase {
	/**
	 * An empty anonymous subclass, so the base behaviour is exercised unchanged.
	 */
	private final BaseController controller = new BaseController() {
	};

	private Command command(MockHttpServletRequestBuilder request) throws Exception {
		return controller.buildCommandFromRequest(request.buildRequest(new MockServletContext()));
	}

	private static final String TOKEN = new LocalTokenServiceImpl().getUserToken("commanduser" + System.nanoTime(), null, null);

	/**
	 * The signature is the MD5 hex of appId, token, nonce and time joined with no separators, for
	 * example app1 + TOKEN + n1 + the millisecond string.
	 */
	private static String sign(String token, String time) { // appId app1, nonce n1
		return ExDigestUtils.md5Hex("app1" + token + "n1" + time);
	}

	private static String id(Command command) {
		return JSON.parseObject(command.getBizData()).getString("id");
	}

	public void testCommandFromQueryFormAndBody() throws Exception {
		// The query, form and body requests share this signed suffix; its time is the current
		// milliseconds, so it falls inside the accepted window.
		String time = "" + System.currentTimeMillis(), signed = "appId=app1&token=" + TOKEN + "&nonce=n1&time=" + time + "&sign=" + sign(TOKEN, time);
		Command query = command(get("/api/order?id=1&" + signed));
		assertEquals("1 " + TOKEN + " /api/order 127.0.0.1", id(query) + " " + query.getAccessToken() + " " + query.getPathInfo() + " " + query.getFromIP());
		controller.validateCommand(query);

		Command form = command(post("/api/order").contentType("application/x-www-form-urlencoded").content("id=2&" + signed));
		assertEquals("2", id(form));
		controller.validateCommand(form);

		String body = "{\"appId\":\"app1\",\"token\":\"" + TOKEN + "\",\"sign\":\"" + sign(TOKEN, time) + "\",\"bizData\":{\"id\":3}}";
		Command text = command(post("/api/order?nonce=n1&time=" + time).contentType("text/plain;charset=UTF-8").content(body));
		assertEquals("3", id(text)); // lifted out of bizData
		controller.validateCommand(text); // nonce and time from the query string

		assertEquals("4", id(command(get("/api/order").param("bizData", URLEncoder.encode("{\"id\":4}", "UTF-8")))));
	}

	public void testValidateCommandRefusesOldTimestampBadSignAndTokens() throws Exception {
		// A time eleven minutes in the past falls outside the accepted window.
		assertRefused("请求时间戳超时(10分钟以内的)", "" + (System.currentTimeMillis() - 11 * 60 * 1000), "n1", TOKEN);
		// sign() always hashes nonce n1, so sending n2 makes the signature mismatch.
		assertRefused("业务数据验签失败", ExDateUtils.formatDateTime(new Date()), "n2", TOKEN);
		assertRefused("此TOKEN已失效,请重新获取", ExDateUtils.formatDateTime(new Date()), "n1", "tok1"); // never issued
		// The test relies on the negative lifetime being taken when the service is constructed,
		// because the property is cleared before the token is issued.
		System.setProperty("token.userTokenLiveMinutes", "-1");
		LocalTokenServiceImpl shortLived = new LocalTokenServiceImpl();
		System.clearProperty("token.userTokenLiveMinutes");
		String expired = shortLived.getUserToken("expireduser" + System.nanoTime(), null, null);
		assertRefused("此TOKEN已失效,请重新获取", ExDateUtils.formatDateTime(new Date()), "n1", expired);
	}

	private void assertRefused(String message, String time, String nonce, String token) throws Exception {
		try {
			// Here the parameters are named timeStamp and signature instead of time and sign, and
			// the time may be a formatted date rather than milliseconds.
			controller.validateCommand(command(get("/api/order").param("appId", "app1").param("token", token).param("nonce", nonce)
					.param("timeStamp", time).param("signature", sign(token, time))));
			fail(message);
		} catch (OperationException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
