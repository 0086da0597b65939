/*
 * Tests the Hessian client from YgHessianUtils.getRemoteVehiclePassDataAgent against the
 * VehiclePassDataStub class, which StandIn starts on a free loopback port with a password
 * argument. The server URL is set once for the class through agent.vehicle.server. Each test sets
 * agent.vehicle.password before it asks for the proxy, and the class teardown clears both
 * properties.
 */
package com.peldevia.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.caucho.hessian.client.HessianRuntimeException;
import com.peldevia.api.VehiclePassDataAPI;
import com.peldevia.test.StandIn;

/** The vehicle pass data client against the stand-in served through ExHessianServlet. */
public class YgHessianUtilsTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		int port = StandIn.start("VehiclePassDataStub", "test-secret");
		System.setProperty("agent.vehicle.server", "http://127.0.0.1:" + port + "/");
	}

	@AfterClass
	public static void clearSettings() {
		System.clearProperty("agent.vehicle.server");
		System.clearProperty("agent.vehicle.password");
	}

	/**
	 * Parses a time in the local zone with the fixed pattern; each call builds its own
	 * SimpleDateFormat because that class is not thread-safe to share.
	 */
	private static Date time(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
	}

	@Test
	public void passRecordsComeBackThroughTheProxy() throws Exception {
		System.setProperty("agent.vehicle.password", "test-secret");
		VehiclePassDataAPI api = YgHessianUtils.getRemoteVehiclePassDataAgent();
		List rows = api.queryDataByKakou("K001,K002", time("2024-05-01 08:00:00"), time("2024-05-01 09:00:00"));
		// For this one-hour window the test expects three rows and checks the hphm value of the
		// first row.
		assertEquals(3, rows.size());
		assertEquals("粤A12345", ((Map) rows.get(0)).get("hphm"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		System.setProperty("agent.vehicle.password", "wrong-password");
		VehiclePassDataAPI api = YgHessianUtils.getRemoteVehiclePassDataAgent();
		try {
			// Null times are enough here because the call must fail on the password; the refusal
			// reaches the client as HessianRuntimeException.
			api.queryDataByKakou("K001", null, null);
			fail("ExHessianServlet let a wrong password through");
		} catch (HessianRuntimeException expected) {
		}
	}
}
