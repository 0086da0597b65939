/*
 * An enum singleton that reads the serial number from the license.serialNo setting on every call.
 */
package org.caltadex.common.license;

import org.caltadex.common.GlobalConfig;

/**
 * 许可信息：序列号取自配置项license.serialNo
 */
public enum LicenseManager {
	INSTANCE;

	public String getSerialNo() {
		return GlobalConfig.getConfigValue("license.serialNo");
	}
}
