/*
 * Issues and checks access tokens held only in the local cache region UserTokenCache, with no
 * server involved. Each token uses two entries: "AccessToken-<id>" maps to the token string, and
 * the token maps to a data map with creation time, expiry and caller details. Issuing reuses the
 * token while both entries exist and creates a new one otherwise. verifyAccessToken reads the data
 * entry and removeToken deletes it, so the next issue for that id makes a fresh token.
 */
package org.caltadex.service.token.impl;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.OperationException;
import org.caltadex.common.utils.ExCacheUtils;
import org.caltadex.common.utils.ExDateUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.caltadex.service.token.TokenService;

public class LocalTokenServiceImpl implements TokenService {


    private static final Logger log = LoggerFactory.getLogger(LocalTokenServiceImpl.class);

    private String appId;
    private String appKey;
    private String appName = "Local";

    /**
     * Defaults are 1440 and 120 minutes. The constructor overrides each one when its setting,
     * token.appTokenLiveMinutes or token.userTokenLiveMinutes, is present.
     */
    private int appTokenLiveMinutes = 24*60;//minutes
    private int userTokenLiveMinutes = 120;//minutes

    public LocalTokenServiceImpl() {
        String value = GlobalConfig.getConfigValue("token.appTokenLiveMinutes");
	    if(value!=null)
		    appTokenLiveMinutes = ExStringUtils.parseInt(value,24*60);
	    value = GlobalConfig.getConfigValue("token.userTokenLiveMinutes");
	    if(value!=null)
		    userTokenLiveMinutes = ExStringUtils.parseInt(value,120);
    }

    protected String createNewAccessToken(){
        String token = ExStringUtils.genIndexCode(32);
        return token;
    }
    /* (non-Javadoc)
	 * @see TokenService#getAppToken(java.util.Map)
	 */
    @Override
	public String getAppToken(Map extraData) {
    	// Always returns null here; only the three-argument form issues app tokens.
    	return null;
    }
    /* (non-Javadoc)
	 * @see TokenService#getAppToken(java.lang.String, java.lang.String, java.util.Map)
	 */
    @Override
	public String getAppToken(String appId, String appName, Map extraData) {
    	if(ExStringUtils.isBlank(appId)){
    		throw new OperationException("the appId is empty.");
    	}
		// App and user tokens share one key pattern, so appId "crm" and loginUserId "crm" both use
		// "AccessToken-crm".
		String cacheKey = "AccessToken-"+appId;
		
		String token = (String) ExCacheUtils.getData("UserTokenCache",cacheKey);
		
		// A token whose data entry is gone, as after removeToken, is treated as absent and
		// replaced.
		if(ExCacheUtils.getData("UserTokenCache",token)==null){
			token = null;
		}
		
		if(token==null){
			token = createNewAccessToken();

			ExCacheUtils.cacheData("UserTokenCache",cacheKey, token);
			
			Map userData = new HashMap();
			//过期的日期。使用时，需要注意。
			userData.put("expiredTime", ExDateUtils.addMinute(new Date(),appTokenLiveMinutes));
			userData.put("createdTime", ExDateUtils.formatDateTime(new Date()));
			userData.put("appId", appId);
			// Stores the appName argument, not the appName field.
			userData.put("appName", appName);
			userData.put("extraData", extraData);
			
			userData.put("token", token);

			ExCacheUtils.cacheData("UserTokenCache",token, userData);
		}

		return token;
    }
    
    /* (non-Javadoc)
	 * @see TokenService#getUserToken(java.lang.String, java.lang.String, java.util.Map)
	 */
    @Override
	public String getUserToken(String loginUserId, String password,
			Map extraData) {
    	
		// Keyed by loginUserId alone; this method doesn't read the password argument.
		String cacheKey = "AccessToken-"+loginUserId;
		
		String token = (String) ExCacheUtils.getData("UserTokenCache",cacheKey);
		
		if(ExCacheUtils.getData("UserTokenCache",token)==null){
			token = null;
		}
		
		if(token==null){
			token = createNewAccessToken();

			ExCacheUtils.cacheData("UserTokenCache",cacheKey, token);
			
			Map userData = new HashMap();
			userData.put("loginUserId", loginUserId);
			userData.put("extraData", extraData);
			
			userData.put("createdTime", ExDateUtils.formatDateTime(new Date()));
			// The user entry holds the expiry twice: expiredTimeTag as a formatted string and
			// expiredTime as a Date.
			userData.put("expiredTimeTag", ExDateUtils.formatDateTime(ExDateUtils.addMinute(new Date(),userTokenLiveMinutes)));
			//过期的日期。使用时，需要注意。
			userData.put("expiredTime", ExDateUtils.addMinute(new Date(),userTokenLiveMinutes));
			
			userData.put("token", token);

			ExCacheUtils.cacheData("UserTokenCache",token, userData);
		} else {
			//update the session updatedTime and extraData
			Map userData = (Map)ExCacheUtils.getData("UserTokenCache",token);
			// On reuse only updatedTime and extraData change. createdTime and both expiry values
			// keep their first values, so reuse doesn't extend the lifetime.
			userData.put("updatedTime", ExDateUtils.formatDateTime(new Date()));
			userData.put("extraData", extraData);
			ExCacheUtils.cacheData("UserTokenCache",token, userData);
		}

		return token;
	}

	/* (non-Javadoc)
	 * @see TokenService#getTokenLogData(java.lang.String)
	 */
	@Override
	public Map getTokenLogData(String token) {
		//TODO
		return null;
	}
    
	/* (non-Javadoc)
	 * @see TokenService#verifyAccessToken(java.lang.String, java.lang.String, java.util.Map)
	 */
    @Override
	public String verifyAccessToken(String token , String userIP , Map extraData) {
        String userData = null;
        try {
	        // Returns a fastjson string of selected fields, or null when the token has no entry or
	        // any step throws. Fields missing from the entry come out null, such as loginUserId on
	        // an app token or tokenStatus, which this class never stores. fastjson leaves null
	        // values out by default.
	        Map cacheData = (Map)ExCacheUtils.getData("UserTokenCache", token);
	        
            if(cacheData!=null){
            	//TODO  IP lock
	            
            	Map dataMap = new HashMap();
            	dataMap.put("appId",cacheData.get("appId"));
            	dataMap.put("appName",cacheData.get("appName"));
            	dataMap.put("loginUserId",cacheData.get("loginUserId"));
            	dataMap.put("extraData",cacheData.get("extraData"));
            	dataMap.put("tokenStatus",cacheData.get("tokenStatus"));
            	dataMap.put("token",cacheData.get("token"));
            	dataMap.put("expiredTime",cacheData.get("expiredTime"));
            	dataMap.put("createdTime",cacheData.get("createdTime"));
            	dataMap.put("updatedTime",cacheData.get("updatedTime"));
            	
                userData = JSON.toJSONString(dataMap);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(),ex);
        }
        return userData;
    }

	/* (non-Javadoc)
	 * @see TokenService#getAppId()
	 */
	@Override
	public String getAppId() {
		return appId;
	}
	/* (non-Javadoc)
	 * @see TokenService#setAppId(java.lang.String)
	 */
	@Override
	public void setAppId(String appId) {
		this.appId = appId;
	}
	/* (non-Javadoc)
	 * @see TokenService#getAppKey()
	 */
	@Override
	public String getAppKey() {
		return appKey;
	}
	/* (non-Javadoc)
	 * @see TokenService#setAppKey(java.lang.String)
	 */
	@Override
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	/* (non-Javadoc)
	 * @see TokenService#getAppName()
	 */
	@Override
	public String getAppName() {
		return appName;
	}
	/* (non-Javadoc)
	 * @see TokenService#setAppName(java.lang.String)
	 */
	@Override
	public void setAppName(String appName) {
		this.appName = appName;
	}
	/* (non-Javadoc)
	 * @see TokenService#getTokenServerUrl()
	 */
	@Override
	public String getTokenServerUrl() {
		// With no server to point to, the getter returns null and the setter discards its
		// argument.
		return null;
	}
	@Override
	public void setTokenServerUrl(String tokenServerUrl) {
	}
	@Override
	public boolean removeToken(String token) {
		// Both calls target only the token-to-data entry, and the "AccessToken-<id>" entry stays.
		// The next issue for that id therefore sees the missing data and creates a new token. The
		// method returns true in every case.
		ExCacheUtils.cacheData("UserTokenCache",token, null);
		ExCacheUtils.removeCache("UserTokenCache",token);
		return true;
	}
}
