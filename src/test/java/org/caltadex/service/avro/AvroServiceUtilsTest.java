/*
 * Starts the Avro service gate through StandIn.start and points AvroServiceUtils at it with system
 * properties. It then checks the JSON that rpcCall returns for the token-and-string form and for
 * the map form. The properties are set once before the tests and cleared afterwards. That includes
 * the client2 key, which the test itself sets. The gate checks each sign with the key it holds for
 * client1, so a different key for client2 is answered with resultCode 40003.
 */
package org.caltadex.service.avro;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.caltadex.service.token.TokenServiceFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldevia.test.StandIn;

/** AvroServiceUtils.rpcCall against the Avro service gate stand-in (started before the first call). */
public class AvroServiceUtilsTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		// StandIn.start returns the port the gate listens on.
		int port = StandIn.start("AvroServiceGateStub");
		// AvroServiceUtils reads host, port and a secret per client id from these settings; the
		// secret must equal the gate's for the sign to check.
		System.setProperty("avroServiceGate.hostname", "127.0.0.1");
		System.setProperty("avroServiceGate.port", String.valueOf(port));
		System.setProperty("avroServiceGate.secretKey.client1", "1234567890"); // the stand-in's key
	}

	@AfterClass
	public static void clearSettings() {
		System.clearProperty("avroServiceGate.hostname");
		System.clearProperty("avroServiceGate.port");
		System.clearProperty("avroServiceGate.secretKey.client1");
		// client2's key is cleared here too because the test sets it.
		System.clearProperty("avroServiceGate.secretKey.client2");
	}

	@Test
	public void rpcCallAnswersTheGateReply() throws Exception {
		// The four-argument form sends an explicit access token and a JSON string; the reply
		// echoes the service name and the message unchanged.
		JSONObject answer = JSON.parseObject(AvroServiceUtils.rpcCall("client1", "token1", "userService", "{\"id\":7}"));
		assertEquals(0, answer.getIntValue("resultCode"));
		assertEquals("userService", answer.getString("serviceName"));
		assertEquals("{\"id\":7}", answer.getString("message"));

		// The map form takes no token; the map is sent as JSON, so parsing the echoed message
		// gives back id 8.
		answer = JSON.parseObject(AvroServiceUtils.rpcCall("client1", "orderService", Collections.singletonMap("id", 8)));
		assertEquals("orderService", answer.getString("serviceName"));
		assertEquals(8, JSON.parseObject(answer.getString("message")).getIntValue("id"));
		// the map call sends the client's app token from the token service
		String token = TokenServiceFactory.createTokenService("local").verifyAccessToken(answer.getString("accessToken"), null, null);
		// The local token service decodes the echoed access token into JSON whose appId is the
		// calling client id.
		assertEquals("client1", JSON.parseObject(token).getString("appId"));

		System.setProperty("avroServiceGate.secretKey.client2", "another-key"); // not the gate's key for it
		// A key that differs from the gate's makes the sign mismatch, and this comes back as
		// resultCode 40003 rather than as an exception.
		assertEquals(40003, JSON.parseObject(AvroServiceUtils.rpcCall("client2", "token1", "userService", "{}")).getIntValue("resultCode"));
	}
}
