/*
 * Obtains, verifies and removes access tokens by posting signed requests to a token server. The
 * constructor seeds appName, appId, appKey and the server URL from settings, and the setters may
 * replace them. Every request carries appId, the current time, a random nonce and a sign field.
 * The sign is the md5 hex of appId, appKey, nonce and time joined in that order. Failures are
 * logged and come back as null or false rather than as exceptions.
 */
package org.caltadex.service.token.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.utils.ExHttpClientUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.caltadex.service.token.TokenService;

public class RemoteTokenServiceImpl implements TokenService {

    private static final Logger log = LoggerFactory.getLogger(RemoteTokenServiceImpl.class);
    
    private String appId;
    private String appKey;
    private String appName;

    /**
     * Base URL to which the /api/login/token/... paths are appended.
     */
    private String tokenServerUrl;
    
    public RemoteTokenServiceImpl(){
        //默认从配置中获取AppId  AppKey  以及 TokenServer
        appName = GlobalConfig.getConfigValue("token.appName");
        appId  = GlobalConfig.getConfigValue("token.appId." + appName);
        appKey = GlobalConfig.getConfigValue("token.appKey." + appName);
        // Reads token.server.url with no app-name suffix; TokenServiceFactory later sets the
        // suffixed value through setTokenServerUrl.
        tokenServerUrl = GlobalConfig.getConfigValue("token.server.url");
    }

    
    /* (non-Javadoc)
	 * @see TokenService#getUserToken(java.lang.String, java.lang.String, java.util.Map)
	 */
    @Override
	public String getUserToken(String loginUserId, String password,
			Map extraData) {
    	
        // A null result triggers one more attempt with the same arguments, whether it came from a
        // rejected request, a non-JSON reply or an exception. A second null is returned as it is.
        String token = createNewAccessToken(tokenServerUrl,appId,appKey,loginUserId,password,extraData);
		if(token==null){
			//retry once.
			token = createNewAccessToken(tokenServerUrl,appId,appKey,loginUserId,password,extraData);
		}
		return token;
	}

    /* (non-Javadoc)
	 * @see TokenService#getAppToken(java.lang.String, java.lang.String, java.util.Map)
	 */
    @Override
	public String getAppToken(String appId , String appName, Map extraData) {
        // The appId argument is sent and signed, but the appKey always comes from this instance's
        // field, and the appName argument is not used.
        String token = createNewAccessToken(tokenServerUrl,appId,appKey,null,null,extraData);
		if(token==null){
			//retry once.
			token = createNewAccessToken(tokenServerUrl,appId,appKey,null,null,extraData);
		}
		return token;
    }
    
    /**
     * @param extraData
     * @return
     */
    @Override
    public String getAppToken(Map extraData) {
        return getAppToken(appId,appName,extraData);
    }
    

    protected String createNewAccessToken(String tokenServerUrl,String appId,String appKey,String loginUserId,String password,Map extraData) {
    	JSONObject bizData = new JSONObject();
    	// A non-null loginUserId selects a user login body with userLoginId, userPassword and
    	// extraData; otherwise the body names the app. The body is sent as a JSON string under
    	// bizData.
    	if(loginUserId!=null){
	    	bizData.put("userLoginId",loginUserId);
	        bizData.put("userPassword",password);
	        bizData.put("extraData",extraData);
    	} else {
	    	bizData.put("appId",appId);
	        bizData.put("extraData",extraData);
    	}
    	
    	Map paramMap = new HashMap();
    	paramMap.put("bizData",bizData.toJSONString());
    	
    	paramMap.put("appId",appId);
    	paramMap.put("time",System.currentTimeMillis());
    	paramMap.put("nonce",ExStringUtils.genRandNum(12));
    	// Unlike the Avro gateway signature, these values are not sorted. Example: appId "app",
    	// appKey "key", nonce 123456789012 and time 1700000000000 give
    	// md5Hex("appkey1234567890121700000000000").
    	String signData = appId + appKey+paramMap.get("nonce")+paramMap.get("time");
    	paramMap.put("sign",DigestUtils.md5Hex(signData));
    	
        String token = null;
        try{
            // Posts the map as a form to <tokenServerUrl>/api/login/token/create; a null URL turns
            // this into "null/api/login/token/create".
            String requestUrl = tokenServerUrl + "/api/login/token/create";
            
	        String result = ExHttpClientUtils.doPost(requestUrl,paramMap);
	        // Only a body that starts with "{" is parsed; anything else, including an empty or
	        // null reply, is logged and yields null.
	        if (result != null&&result.length()>0&&result.startsWith("{")) {
	            JSONObject jsonResult = JSON.parseObject(result);
	            //返回  token  信息
	            token = jsonResult.getString("token");
	            
	            // The token field is read before resultCode is checked. A non-zero resultCode is
	            // logged as an error, but whatever token the reply holds is still returned.
	            if(jsonResult!=null&&jsonResult.getIntValue("resultCode")!=0){
	            	log.error("获取TOKEN失败，错误信息="+jsonResult);
	            } else {
	            	log.debug("获取TOKEN的结果="+jsonResult);
	            }
	        } else {
	        	log.error("appId=" + appId);
	            log.error("responseText="+result);
	            log.error("requestUrl="+requestUrl);
	        }
        }catch(Exception ex){
            log.error(ex.getMessage(),ex);
	    } 
        return token;
    }
    
    /* (non-Javadoc)
	 * @see TokenService#verifyAccessToken(java.lang.String, java.lang.String, java.util.Map)
	 */
    @Override
	public String verifyAccessToken(String token ,String userIP, Map extraData) {
        String userData = null;
        try {
	    	// Posts a JSON body whose tokenInfo holds the token and userIP, plus time, nonce and
	    	// appId from extraData when extraData is given. The outer fields are signed as in
	    	// createNewAccessToken, but the nonce comes from genRandNum(10).
	    	String requestUrl = tokenServerUrl + "/api/login/token/verify";
	    	
        	JSONObject jsonParams = new JSONObject();
        	//认证data
        	JSONObject params = new JSONObject();
        	params.put("token",token);
        	params.put("userIP",userIP);
        	if(extraData!=null){
	        	params.put("time",extraData.get("time"));
	        	params.put("nonce",extraData.get("nonce"));
	        	params.put("appId",extraData.get("appId"));
        	}
        	jsonParams.put("tokenInfo",params);
        	
        	jsonParams.put("appId",appId);
        	jsonParams.put("time",System.currentTimeMillis());
        	jsonParams.put("nonce",ExStringUtils.genRandNum(10));
        	String signData = appId + appKey+jsonParams.get("nonce")+jsonParams.get("time");
        	jsonParams.put("sign",DigestUtils.md5Hex(signData));
        	
	        String result = ExHttpClientUtils.doPostJSON(requestUrl,jsonParams.toJSONString());
	        if (result != null&&result.length()>0&&result.startsWith("{")) {
	            JSONObject jsonResult = JSON.parseObject(result);
	            //返回  token  信息
	            log.debug("验证TOKEN的结果="+jsonResult);
	            if(jsonResult==null){
	            	log.error("appId=" + appId);
		            log.error("responseText="+result);
		            log.error("requestUrl="+requestUrl);
	            }
	            
		        // The caller receives the server's whole JSON reply re-serialized, not a fixed set
		        // of fields; a non-JSON reply or any exception gives null.
		        userData = jsonResult.toJSONString();
	        } else {
	        	log.error("appId=" + appId);
	            log.error("responseText="+result);
	            log.error("requestUrl="+requestUrl);
	        }
            
        } catch (Exception ex) {
            log.error(ex.getMessage(),ex);
        }
        return userData;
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
		return tokenServerUrl;
	}
	/**
	 * @param tokenServerUrl the tokenServerUrl to set
	 */
	@Override
	public void setTokenServerUrl(String tokenServerUrl) {
		this.tokenServerUrl = tokenServerUrl;
	}
	@Override
	public boolean removeToken(String accessToken) {
        try {
	    	// Asks the server at /api/login/token/remove to drop the token, signing the request
	    	// the same way as verifyAccessToken.
	    	String requestUrl = tokenServerUrl + "/api/login/token/remove";
	    	
        	JSONObject jsonParams = new JSONObject();
        	//认证data
        	JSONObject params = new JSONObject();
        	params.put("token",accessToken);
        	
        	jsonParams.put("tokenInfo",params);
        	
        	jsonParams.put("appId",appId);
        	jsonParams.put("time",System.currentTimeMillis());
        	jsonParams.put("nonce",ExStringUtils.genRandNum(10));
        	String signData = appId + appKey+jsonParams.get("nonce")+jsonParams.get("time");
        	jsonParams.put("sign",DigestUtils.md5Hex(signData));
        	
	        String result = ExHttpClientUtils.doPostJSON(requestUrl,jsonParams.toJSONString());
	        if (result != null&&result.length()>0&&result.startsWith("{")) {
	            JSONObject jsonResult = JSON.parseObject(result);
	            log.debug("验证TOKEN的结果="+jsonResult);
	            if(jsonResult==null){
	            	log.error("appId=" + appId);
		            log.error("responseText="+result);
		            log.error("requestUrl="+requestUrl);
	            }
	            // Returns true only when the reply parses and its resultCode is 0. A reply without
	            // resultCode also ends as false, through the catch block.
	            if(jsonResult.getInteger("resultCode")!=0){
	            	return false;
	            }
	            
	        } else {
	        	log.error("appId=" + appId);
	            log.error("responseText="+result);
	            log.error("requestUrl="+requestUrl);
	            
	            return false;
	        }
            
    	} catch(Exception ex){
			log.error(ex.getMessage(),ex);
			return false;
		}
        return true;
	}
}
