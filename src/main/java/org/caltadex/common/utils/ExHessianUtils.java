/*
 * Builds Hessian client proxies for the license, DMS and Weixin client remote services. Each proxy
 * carries HTTP basic credentials. The login is the license serial number and the password is a
 * configured token. Both are DES-encrypted with the "crypt.secret" setting, or with
 * CryptUtils.DefaultKey when that setting is absent. The alias overloads look up server and token
 * settings with the alias appended, then fall through to the URL and password overload. That
 * overload appends the service path and passes the credentials to getRemoteInterface, the one
 * place where the HessianProxyFactory is built. Any failure is logged and the method returns null
 * instead of a proxy.
 */
package org.caltadex.common.utils;

import com.caucho.hessian.client.HessianProxyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.license.LicenseDataAPI;
import org.caltadex.common.license.LicenseManager;
import org.caltadex.service.dms.RemoteDmsAPI;
import org.caltadex.service.weixin.WeixinClientAPI;

public class ExHessianUtils {

	protected static Logger logger = LoggerFactory.getLogger(ExHessianUtils.class);

	public static LicenseDataAPI getLicenseDataService(String remoteServerUrl) {
		// The license proxy uses the two-argument getRemoteInterface, which takes its password
		// from the "license.token" setting.
		String remoteUrl = remoteServerUrl + "/rpc/lic";
		LicenseDataAPI remoteObj = (LicenseDataAPI) getRemoteInterface(remoteUrl, LicenseDataAPI.class);
		return remoteObj;
	}

	/**
	 * Returns the server URL for the alias, or the default "remote.dms.server" value if the alias
	 * has no entry.
	 */
	public static String getRemoteDmsServerUrl(String alias) {
		String remoteServerUrl = GlobalConfig.getConfigValue("remote.dms.server." + alias);
		if (remoteServerUrl == null) {
			remoteServerUrl = GlobalConfig.getConfigValue("remote.dms.server");
		}
		return remoteServerUrl;
	}

	public static RemoteDmsAPI getRemoteDmsService() {
		String remoteServerUrl = GlobalConfig.getConfigValue("remote.dms.server");
		String password = GlobalConfig.getConfigValue("remote.dms.token");
		return getRemoteDmsService(remoteServerUrl, password);
	}

	public static RemoteDmsAPI getRemoteDmsService(String alias) {
		String remoteServerUrl = GlobalConfig.getConfigValue("remote.dms.server." + alias);
		String password = GlobalConfig.getConfigValue("remote.dms.token." + alias);
		// The fallback depends only on the server entry. It swaps in both default settings
		// together, so an alias that has a server but no token passes a null token on.
		if (remoteServerUrl == null) {
			remoteServerUrl = GlobalConfig.getConfigValue("remote.dms.server");
			password = GlobalConfig.getConfigValue("remote.dms.token");
		}

		return getRemoteDmsService(remoteServerUrl, password);
	}

	public static RemoteDmsAPI getRemoteDmsService(String remoteServerUrl, String password) {
		try {
			String remoteUrl = remoteServerUrl + "/rpc/dms";

			String loginId = LicenseManager.INSTANCE.getSerialNo();

			String secretKey = GlobalConfig.getConfigValue("crypt.secret");
			if (secretKey == null) {
				secretKey = CryptUtils.DefaultKey;
			}

			loginId = CryptUtils.encryptByDES(loginId, secretKey);
			password = CryptUtils.encryptByDES(password, secretKey);

			// Any exception from encryption or from creating the proxy is caught below, and the
			// method then returns null.
			RemoteDmsAPI remoteObj = (RemoteDmsAPI) getRemoteInterface(remoteUrl, RemoteDmsAPI.class, loginId, password);
			return remoteObj;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	public static WeixinClientAPI getRemoteWeixinClientService() {
		String remoteServerUrl = GlobalConfig.getConfigValue("remote.weixin.server");
		String password = GlobalConfig.getConfigValue("remote.weixin.token");
		return getRemoteWeixinClientService(remoteServerUrl, password);
	}

	public static WeixinClientAPI getRemoteWeixinClientService(String alias) {
		String remoteServerUrl = GlobalConfig.getConfigValue("remote.weixin.server." + alias);
		String password = GlobalConfig.getConfigValue("remote.weixin.token." + alias);
		// The fallback here works the same way as the DMS alias lookup: only a missing server
		// entry switches both values to the defaults.
		if (remoteServerUrl == null) {
			remoteServerUrl = GlobalConfig.getConfigValue("remote.weixin.server");
			password = GlobalConfig.getConfigValue("remote.weixin.token");
		}

		return getRemoteWeixinClientService(remoteServerUrl, password);
	}

	public static WeixinClientAPI getRemoteWeixinClientService(String remoteServerUrl, String password) {
		try {
			String remoteUrl = remoteServerUrl + "/weixin/client";

			String loginId = LicenseManager.INSTANCE.getSerialNo();
			String secretKey = GlobalConfig.getConfigValue("crypt.secret");
			if (secretKey == null) {
				secretKey = CryptUtils.DefaultKey;
			}

			loginId = CryptUtils.encryptByDES(loginId, secretKey);
			password = CryptUtils.encryptByDES(password, secretKey);

			WeixinClientAPI remoteObj = (WeixinClientAPI) getRemoteInterface(remoteUrl, WeixinClientAPI.class, loginId,
					password);
			return remoteObj;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Credentials are built here from "license.token", in the same way as for the DMS and Weixin
	 * services, and then passed to the four-argument overload.
	 */
	public static Object getRemoteInterface(String remoteUrl, Class remoteAPI) {
		try {
			String loginId = LicenseManager.INSTANCE.getSerialNo();
			String password = GlobalConfig.getConfigValue("license.token");
			String secretKey = GlobalConfig.getConfigValue("crypt.secret");
			if (secretKey == null) {
				secretKey = CryptUtils.DefaultKey;
			}

			loginId = CryptUtils.encryptByDES(loginId, secretKey);
			password = CryptUtils.encryptByDES(password, secretKey);

			return getRemoteInterface(remoteUrl, remoteAPI, loginId, password);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	public static Object getRemoteInterface(String remoteUrl, Class remoteAPI, String loginId, String password) {
		try {
			HessianProxyFactory factory = new HessianProxyFactory();
			// HessianProxyFactory sends the user and password as HTTP basic authentication with
			// each call.
			factory.setUser(loginId);
			factory.setPassword(password);

			// Connect timeout in milliseconds. No read timeout is set here.
			factory.setConnectTimeout(3000);
			Object remoteObj = factory.create(remoteAPI, remoteUrl);
			return remoteObj;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
}
