package org.caltadex.service.token;

import java.util.Map;

/**
 * 应用级token服务。主要是提供应用级别的token服务，可以由应用进行创建。
 */
public interface TokenService {
    
    /**
     * TokenServiceFactory sets the credentials and server address after construction. The remote
     * implementation also reads them from config in its constructor.
     */
    public String getAppId();
    public void setAppId(String appId);

    public String getAppKey();
    public void setAppKey(String appKey);

    /**
     * The factory never calls setAppName. Local services keep "Local", and remote services use
     * token.appName.
     */
    public String getAppName();
    public void setAppName(String appName);

    /**
     * The local implementation ignores this value, and its getter returns null.
     */
    public String getTokenServerUrl();
    public void setTokenServerUrl(String tokenServerUrl);
    
    /**
     * 获取应用级token，从本地配置中获取。
     * @param extraData
     * @return
     */
    public String getAppToken(Map extraData);
    
    /**
     * 获取应用级token，先从缓存中获取，如果没有则到服务器创建。
     * @param appId
     * @param appName
     * @param extraData
     * @return
     */
    public String getAppToken(String appId , String appName , Map extraData);

    /**
     * 获取用户级token，必须经过用户登录认证到服务器创建，登录失败则返回null.
     * 
     * @param loginUserId
     * @param password
     * @param extraData
     * @return
     */
    public String getUserToken(String loginUserId , String password , Map extraData);
    
    /**
     * 根据token获取日志数据对象，用于日志记录。
     * @param token
     * @return
     */
    public Map getTokenLogData(String token);

    /**
     *验证accesstoken的有效性。可以根据不同的策略进行集中验证或者分散验证。
     */
    public String verifyAccessToken(String accessToken,String userIP , Map extraData);
    
    /**
     * 使token失效。
     */
    public boolean removeToken(String accessToken);
     
}
