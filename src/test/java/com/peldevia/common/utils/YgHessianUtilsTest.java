package com.peldevia.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.caucho.hessian.client.HessianRuntimeException;
import com.peldevia.api.VehiclePassDataAPI;

/** Job 21 (and 19): the vehicle pass data client against the stand-in served through ExHessianServlet. */
public class YgHessianUtilsTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Class.forName("VehiclePassDataStub").getMethod("main", String[].class).invoke(null,
				(Object) new String[] { String.valueOf(port), "i6-secret" });
		System.setProperty("agent.vehicle.server", "http://127.0.0.1:" + port + "/");
	}

	@AfterClass
	public static void clearSettings() {
		System.clearProperty("agent.vehicle.server");
		System.clearProperty("agent.vehicle.password");
	}

	private static Date time(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
	}

	private static List<String> column(List rows, String name) {
		List<String> values = new ArrayList<>();
		for (Object row : rows) {
			values.add(String.valueOf(((Map) row).get(name)));
		}
		return values;
	}

	@Test
	public void everyMethodAnswersTheFilteredPassRecords() throws Exception {
		System.setProperty("agent.vehicle.password", "i6-secret");
		VehiclePassDataAPI api = YgHessianUtils.getRemoteVehiclePassDataAgent();
		Date start = time("2024-05-01 08:00:00"), end = time("2024-05-01 09:00:00");
		List<String> plates = Arrays.asList("粤A12345");

		List rows = api.queryDataByKakou("K001,K002", start, end);
		assertEquals(Arrays.asList("1", "2", "3"), column(rows, "xh"));
		assertEquals(time("2024-05-01 08:05:00"), ((Map) rows.get(0)).get("jgsj"));
		assertEquals(Arrays.asList("1", "3"), column(api.queryDataByKakouAndHphm("K001,K002", plates, start, end), "xh"));

		Map page = api.getDataByPage(2, 2, "K001,K002", null, start, null);
		assertEquals(4, page.get("total"));
		assertEquals(Arrays.asList("3", "4"), column((List) page.get("rows"), "xh"));
		page = api.getAnalysisDataByPage(1, 2, Arrays.asList("K002", "K003"), "2024-05-01 08:30:00", null, plates);
		assertEquals(2, page.get("total"));
		assertEquals(Arrays.asList("3", "5"), column((List) page.get("rows"), "xh"));

		assertEquals("粤C88888", api.findOne("veh_pass", 1002, "xh", "4").get("hphm"));
		assertNull(api.findOne("veh_pass", 1001, "xh", "4"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		System.setProperty("agent.vehicle.password", "wrong-password");
		VehiclePassDataAPI api = YgHessianUtils.getRemoteVehiclePassDataAgent();
		try {
			api.queryDataByKakou("K001", null, null);
			fail("ExHessianServlet let a wrong password through");
		} catch (HessianRuntimeException expected) {
		}
	}
}
