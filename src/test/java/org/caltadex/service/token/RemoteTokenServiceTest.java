/*
 * Runs the web application from src/main/webapp in embedded Jetty on a free port. It points the
 * three "remote" token settings at that server, then takes a user through get, verify, remove,
 * verify again and a wrong-password request. The settings, the created user and the server are all
 * cleaned up in the finally block, so a failing assertion leaves no properties or users behind.
 */
package org.caltadex.service.token;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.caltadex.service.token.impl.RemoteTokenServiceImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.peldevia.common.controller.AppLoginTest;

/** A RemoteTokenServiceImpl gets, verifies and removes user tokens through a running instance. */
public class RemoteTokenServiceTest {

	@Test
	public void remoteTokenServiceWorksThroughARunningInstance() throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the webapp use the test classpath's classes, so both sides
		// share the same classes.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		List<String> users = new ArrayList<>();
		// The keys are kept in one array so the finally block can clear exactly those it set.
		String[] keys = { "token.server.url.remote", "token.appId.remote", "token.appKey.remote" };
		try {
			server.start();
			// Port 0 above bound a free port; this reads which one.
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			System.setProperty(keys[0], "http://localhost:" + port);
			System.setProperty(keys[1], "testApp");
			System.setProperty(keys[2], "testAppKey");
			// addUser records the new user in users for dropUsers; nanoTime keeps the name unique
			// across runs.
			String id = AppLoginTest.addUser(users, "remoteuser" + System.nanoTime(), "pw", null);

			TokenService remote = TokenServiceFactory.createTokenService("remote");
			assertTrue(remote instanceof RemoteTokenServiceImpl);
			String token = remote.getUserToken(id, "pw", null);
			assertNotNull(token);
			assertEquals(id, JSON.parseObject(remote.verifyAccessToken(token, null, null)).getString("loginUserId"));
			assertTrue(remote.removeToken(token));
			// After removal, verification still answers JSON, but without a token field.
			assertNull(JSON.parseObject(remote.verifyAccessToken(token, null, null)).getString("token"));
			// A wrong password yields null rather than an exception.
			assertNull(remote.getUserToken(id, "wrong", null));
		} finally {
			for (String key : keys) {
				System.clearProperty(key);
			}
			AppLoginTest.dropUsers(users);
			server.stop();
		}
	}
}
