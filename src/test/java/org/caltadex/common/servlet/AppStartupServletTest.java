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
		String[] found = ContextResourceUtils.getContextResources(new String[] { "classpath*:META-INF/resources/i7deploy/**/*.txt" });
		Arrays.sort(found);
		assertEquals("[META-INF/resources/i7deploy/readme.txt, META-INF/resources/i7deploy/sub/page.txt]", Arrays.toString(found));

		File webApp = init(); // webDeployer.startup=Yes
		assertEquals("i7 page\n", FileUtils.readFileToString(new File(webApp, "i7deploy/sub/page.txt"), StandardCharsets.UTF_8));
		assertTrue(new File(webApp, "i7deploy/readme.txt").isFile());
		FileUtils.deleteDirectory(webApp);

		System.setProperty("webDeployer.startup", "No");
		webApp = init();
		System.clearProperty("webDeployer.startup");
		assertTrue(webApp.delete()); // empty
	}

	private File init() throws Exception {
		File webApp = Files.createTempDirectory("i7webapp").toFile();
		new AppStartupServlet().init(new MockServletConfig(new MockServletContext("file:" + webApp, null)));
		return webApp;
	}
}
