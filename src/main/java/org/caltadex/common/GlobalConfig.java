/*
 * A static configuration lookup. A class initializer loads config.properties from the classpath as
 * UTF-8 into one shared Properties object. getConfigValue checks for a JVM system property with
 * the same key before falling back to that file. If the file is missing or unreadable, the error
 * is logged and the properties stay empty, so lookups then depend on system properties or
 * defaults.
 */
package org.caltadex.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 全局配置：读取classpath下的config.properties，同名的JVM系统属性优先。
 */
public class GlobalConfig {
	private static Log log = LogFactory.getLog(GlobalConfig.class);

	public static int DEFAULT_CLIENT_ID = -1;

	private static Properties properties = new Properties();

	static {
		loadProperties(properties, "config.properties");
	}

	/**
	 * Loads into the given Properties; a key already present is overwritten by the file's value.
	 */
	public static void loadProperties(Properties props, String classpathFile) {
		InputStream in = GlobalConfig.class.getClassLoader().getResourceAsStream(classpathFile);
		if (in == null) {
			log.error("未找到配置文件:" + classpathFile);
			return;
		}
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			props.load(reader);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	public static String getConfigValue(String key) {
		if (key == null) {
			return null;
		}
		String value = System.getProperty(key);
		// For example, with -Dapp.env=test on the command line and app.env=prod in the file,
		// getConfigValue("app.env") returns "test".
		return value != null ? value : properties.getProperty(key);
	}

	public static String getConfigValue(String key, String defaultValue) {
		String value = getConfigValue(key);
		// The default applies only when neither source has the key; an empty value in either
		// source is returned as it is.
		return value != null ? value : defaultValue;
	}

	public static String getAppName() {
		return getConfigValue("appName");
	}

	public static String getAppTitle() {
		return getConfigValue("appTitle");
	}

	public static String getAppVer() {
		return getConfigValue("appVer");
	}

	public static String getCompanyName() {
		return getConfigValue("companyName");
	}

	public static boolean isTestEnv() {
		// Compares without regard to case; a missing app.env gives false.
		return "test".equalsIgnoreCase(getConfigValue("app.env"));
	}
}
