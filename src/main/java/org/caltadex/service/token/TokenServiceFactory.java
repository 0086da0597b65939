/*
 * Chooses a TokenService implementation and configures it. A server URL longer than seven
 * characters selects the remote implementation; a shorter or null URL selects the local one. Both
 * factory methods then set appId, appKey and the URL on the chosen service. createTokenService
 * reads all three from settings whose keys end with the application name.
 */
package org.caltadex.service.token;

import org.caltadex.common.GlobalConfig;
import org.caltadex.service.token.impl.LocalTokenServiceImpl;
import org.caltadex.service.token.impl.RemoteTokenServiceImpl;

public class TokenServiceFactory {

    /**
     * 根据服务器地址配置创建token服务。
     * 
     * @param tokenServerUrl
     * @param appId
     * @param appKey
     * @return
     */
    public static TokenService createRemoteTokenService(String tokenServerUrl,
            String appId, String appKey) {
        TokenService tokenService = null;
        if (tokenServerUrl != null && tokenServerUrl.length() > 7) {
            tokenService = new RemoteTokenServiceImpl();
        } else {
            tokenService = new LocalTokenServiceImpl();
        }

        tokenService.setAppId(appId);
        tokenService.setAppKey(appKey);
        tokenService.setTokenServerUrl(tokenServerUrl);
        return tokenService;
    }

    /**
     * 根据服务器地址配置创建token服务。
     * 
     * @param appName
     * @return
     */
    public static TokenService createTokenService(String appName) {
        // Example: appName "crm" reads token.appId.crm, token.appKey.crm and token.server.url.crm.
        String appId = GlobalConfig.getConfigValue("token.appId." + appName);
        String appKey = GlobalConfig.getConfigValue("token.appKey." + appName);
        String tokenServerUrl = GlobalConfig.getConfigValue("token.server.url."
                + appName);

        TokenService tokenService = null;
        if (tokenServerUrl != null && tokenServerUrl.length() > 7) {
            tokenService = new RemoteTokenServiceImpl();
        } else {
            tokenService = new LocalTokenServiceImpl();
        }

        // These setters replace the values that the remote implementation's constructor read from
        // settings; the local implementation discards the URL.
        tokenService.setAppId(appId);
        tokenService.setAppKey(appKey);
        tokenService.setTokenServerUrl(tokenServerUrl);
        return tokenService;
    }
}
