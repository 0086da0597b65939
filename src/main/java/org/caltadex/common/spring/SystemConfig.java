/*
 * An eager singleton that forwards property lookups to GlobalConfig.getConfigValue, so system
 * properties override config.properties here too.
 */
package org.caltadex.common.spring;

import org.caltadex.common.GlobalConfig;

/**
 * 系统配置，取值同GlobalConfig
 */
public class SystemConfig {
	private static final SystemConfig instance = new SystemConfig();

	public static SystemConfig getInstance() {
		return instance;
	}

	public String getProperty(String key) {
		return GlobalConfig.getConfigValue(key);
	}
}
