/*
 * Checks that AppStartupServlet.init copies the files found under META-INF/resources on the
 * classpath into the web app root of its servlet context. It also checks that nothing is copied
 * when webDeployer.startup is No. Each run uses a fresh temporary directory as the context's base
 * path.
 */
package org.caltadex.common.servlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.caltadex.common.spring.ContextResourceUtils;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.peldevia.test.YgTestCase;

public class AppStartupServletTest extends YgTestCase {

	public void testInitCopiesMetaInfResourcesIntoTheWebApp() throws Exception {
		String[] found = ContextResourceUtils.getContextResources(new String[] { "classpath*:META-INF/resources/deploy-test/**/*.txt" });
		Arrays.sort(found);
		// The array is sorted first because classpath scanning gives no fixed order.
		assertEquals("[META-INF/resources/deploy-test/readme.txt, META-INF/resources/deploy-test/sub/page.txt]", Arrays.toString(found));

		File webApp = init(); // webDeployer.startup=Yes
		assertEquals("deploy page\n", FileUtils.readFileToString(new File(webApp, "deploy-test/sub/page.txt"), StandardCharsets.UTF_8));
		assertTrue(new File(webApp, "deploy-test/readme.txt").isFile());
		FileUtils.deleteDirectory(webApp);

		System.setProperty("webDeployer.startup", "No");
		webApp = init();
		System.clearProperty("webDeployer.startup");
		// delete() succeeds only on an empty directory, which proves that init copied nothing.
		assertTrue(webApp.delete()); // empty
	}

	private File init() throws Exception {
		File webApp = Files.createTempDirectory("webapp").toFile();
		new AppStartupServlet().init(new MockServletConfig(new MockServletContext("file:" + webApp, null)));
		return webApp;
	}
}
