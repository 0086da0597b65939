/*
 * Finds classpath resources under a directory and copies single resources into a folder of the
 * running web application. findResources adds matching names to the helper's list and returns the
 * helper, so repeated calls add to the same list. deployFile writes one resource under the web
 * root, named by its last path segment.
 */
package org.caltadex.service.dms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.caltadex.common.spring.ContextResourceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发布classpath下的静态资源到Web应用目录
 */
public class WebDeployHelper<T> {
	private static Logger log = LoggerFactory.getLogger(WebDeployHelper.class);

	private List<String> resources = new ArrayList<String>();

	public WebDeployHelper<T> findResources(String dir) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (String name : ContextResourceUtils.getContextResources(new String[] { "classpath*:" + dir + "/**/*" })) {
			URL url = loader.getResource(name);
			// For file URLs the disk decides, so directories are skipped. For other URLs, such as
			// jar entries, a trailing slash marks a directory. Names that don't resolve are
			// dropped.
			boolean isFile = url != null && ("file".equals(url.getProtocol()) ? new File(url.getPath()).isFile() : !name.endsWith("/"));
			if (name.startsWith(dir) && isFile) {
				resources.add(name);
			}
		}
		return this;
	}

	public List<String> getResources() {
		return resources;
	}

	public static void deployFile(ServletContext servletContext, String resource, String targetDir) {
		// Only the last segment is kept. For example, "static/js/a.js" with targetDir "js" lands
		// at webroot/js/a.js.
		File target = new File(new File(servletContext.getRealPath("/"), targetDir), resource.substring(resource.lastIndexOf('/') + 1));
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
			FileUtils.copyInputStreamToFile(in, target);
			log.debug("发布资源:" + resource + " -> " + target);
		} catch (IOException e) {
			// Copy failures are logged and not rethrown, so the caller goes on.
			log.error(e.getMessage(), e);
		}
	}
}
