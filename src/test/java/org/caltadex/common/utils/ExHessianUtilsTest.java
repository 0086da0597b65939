/*
 * Sets the licence, DMS and Weixin server and token properties, builds proxies through
 * ExHessianUtils and reads each proxy's target URL from its HessianProxy handler. The DMS getter
 * with a region name uses the .east keys when asked for east. For a region without its own keys,
 * such as west, it falls back to the plain keys. Every property in KEYS is cleared after each
 * test.
 */
package org.caltadex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import org.caltadex.common.license.LicenseDataAPI;
import org.caltadex.service.dms.RemoteDmsAPI;
import org.caltadex.service.weixin.WeixinClientAPI;
import org.junit.After;
import org.junit.Test;

import com.caucho.hessian.client.HessianProxy;

/** Hessian proxies of the licence, DMS and Weixin services at the configured URLs. */
public class ExHessianUtilsTest {
	/**
	 * The order of these keys matches the values array in the test, pair by pair.
	 */
	private static final String[] KEYS = { "license.serialNo", "license.token", "remote.dms.server",
			"remote.dms.token", "remote.dms.server.east", "remote.dms.token.east", "remote.weixin.server",
			"remote.weixin.token" };

	@After
	public void clearSettings() {
		for (String key : KEYS) {
			System.clearProperty(key);
		}
	}

	private static String url(Object proxy) {
		// A Hessian client is a JDK dynamic proxy whose invocation handler is a HessianProxy
		// holding the target URL.
		return ((HessianProxy) Proxy.getInvocationHandler(proxy)).getURL().toString();
	}

	@Test
	public void proxiesPointAtTheConfiguredServers() {
		String[] values = { "SN-I6", "lic-token", "http://127.0.0.1:18065", "dms-token", "http://127.0.0.1:18066",
				"east-token", "http://127.0.0.1:18067", "wx-token" };
		for (int i = 0; i < KEYS.length; i++) {
			System.setProperty(KEYS[i], values[i]);
		}
		LicenseDataAPI license = ExHessianUtils.getLicenseDataService("http://127.0.0.1:18064");
		// The given base URL gets /rpc/lic appended; the DMS servers get /rpc/dms and the Weixin
		// server gets /weixin/client.
		assertEquals("http://127.0.0.1:18064/rpc/lic", url(license));
		RemoteDmsAPI dms = ExHessianUtils.getRemoteDmsService();
		assertEquals("http://127.0.0.1:18065/rpc/dms", url(dms));
		assertEquals("http://127.0.0.1:18066/rpc/dms", url(ExHessianUtils.getRemoteDmsService("east")));
		assertEquals("http://127.0.0.1:18065/rpc/dms", url(ExHessianUtils.getRemoteDmsService("west")));
		WeixinClientAPI weixin = ExHessianUtils.getRemoteWeixinClientService();
		assertEquals("http://127.0.0.1:18067/weixin/client", url(weixin));

		// the serial number is the login id: without it no proxy is made
		System.clearProperty("license.serialNo");
		assertNull(ExHessianUtils.getLicenseDataService("http://127.0.0.1:18064"));
		assertNull(ExHessianUtils.getRemoteDmsService());
	}
}
