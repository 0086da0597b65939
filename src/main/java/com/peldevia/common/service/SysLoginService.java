/*
 * Authenticates users against the user repository, fills a LoginUserBean on success, and logs each
 * attempt with a non-blank id through AppLogService. It also checks MD5 request signatures and
 * passes token issue, verification and removal to a TokenService built in the constructor. Cookie
 * names come from GlobalConfig, with constants as fallbacks. App names and keys are read from user
 * rows found by app id.
 */
package com.peldevia.common.service;

import com.alibaba.fastjson.JSON;
import com.peldevia.common.model.LoginUserBean;
import com.peldevia.common.model.SysUser;
import com.peldevia.common.repository.support.SysUserRepository;
import com.peldevia.common.service.base.BaseBizAppService;

import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.utils.ExDigestUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.caltadex.service.token.TokenService;
import org.caltadex.service.token.TokenServiceFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

/**
 * 用户登录处理
 */
@Service("sysLoginService")
public class SysLoginService extends BaseBizAppService {
	/**
	 * KEY_LOGIN_ID, KEY_LOGIN_TOKEN, KEY_USER_NAME, KEY_USER_ORGANIZATION and KEY_CONTEXT_PATH
	 * serve below as fallback cookie names.
	 */
	public static final String KEY_LOGIN_ID = "LTJ_WEBOA_LOGIN_ID";

	public static final String KEY_LOGIN_TOKEN = "LTJ_WEBOA_LOGIN_TOKEN";
	
	public static final String KEY_MEMBER_ID = "LTJ_WEBOA_MEMBER_ID";

	public static final String KEY_USER_ID = "LTJ_WEBOA_USER_ID";

	public static final String KEY_USER_NAME = "LTJ_WEBOA_USER_NAME";

	public static final String KEY_USER_ORGANIZATION = "LTJ_WEBOA_USER_ORGANIZATION";

	public static final String KEY_CONTEXT_PATH = "LTJ_WEBOA_CONTEXT_PATH";

	public static final String KEY_CLIENT_ID = "LTJ_WEBOA_CLIENT_ID";

	public static final String KEY_USER_INFO = "LTJ_WEBOA_USER_INFO";

	public static final String KEY_IS_MULTILOGIN = "LTJ_WEBOA_IS_MULTILOGIN";

	public static final String KEY_USER_IP = "LTJ_WEBOA_USER_IP";
	
	public static final String KEY_LOGIN_TYPE = "LTJ_WEBOA_LOGIN_TYPE";
	
	public static final String LOGIN_TYPE_MEMBER = "MemberLogin";
	
	public static final String LOGIN_TYPE_USER = "UserLogin";
	
	@Autowired
	private AppLogService appLogService;
	@Autowired
	private SysUserRepository sysUserRepos;
	private TokenService tokenService;

	public SysLoginService() {
		String appName = "local";
		// The token service is created here under the fixed name "local" rather than injected, so
		// every instance uses that one configuration.
		tokenService = TokenServiceFactory.createTokenService(appName);
	}

	// 检查用户登录数据有效性
	public boolean doLogin(String idColumn, String loginId, String password, LoginUserBean loginUser) throws SQLException {
		// A null id becomes "", so lookups get a non-null key and logLoginAction later skips the
		// log entry.
		if (loginId == null) {
			loginId = "";
		}
		boolean result = false;

		SysUser userData = null;
		// The match ignores case: "MOBILE" or "mobile" searches by mobile and "Email" by email,
		// and any other value, null included, searches by login id.
		if ("Mobile".equalsIgnoreCase(idColumn) && idColumn != null) {
			userData = sysUserRepos.findByMobile(loginId);
		} else if("email".equalsIgnoreCase(idColumn) && idColumn != null){
			userData = sysUserRepos.findByEmail(loginId);
		} else {
			userData = sysUserRepos.findByLoginId(loginId);
		}

		// Keeps storedPassword non-null when no user row matched.
		String storedPassword = "&902384%%4"; // 用户不存在时的占位密码
		if (userData != null && userData.getLoginId() != null) {
			storedPassword = userData.getPassword();
			String roles = userData.getRoles();
			// The input is MD5-hashed before comparing when roles contain "md5" or the stored
			// value is 32 characters long, the length of an MD5 hex digest; otherwise it is
			// compared as typed.
			if (roles != null && roles.contains("md5")) {
				//角色标记md5时，按md5比较密码
				password = ExDigestUtils.md5Hex(password);
			}else if (storedPassword != null && storedPassword.length() == 32) {
				//库中密码为32位md5值时，按md5比较密码
				password = ExDigestUtils.md5Hex(password);
			}
		} else {
			result = false;
		}
		// equalsIgnoreCase lets upper- or lower-case stored hex digests match the hashed input.
		if (userData != null && storedPassword != null && storedPassword.equalsIgnoreCase(password)) {
			// clientId is parsed to an int, with 0 as the fallback.
			loginUser.setClientId(ExStringUtils.parseInt(clientId, 0));
			loginUser.setLoginId(userData.getLoginId());
			loginUser.setUserName(userData.getUserName());
			loginUser.setNickName(userData.getNickName());
			loginUser.setUserId(userData.getUserId());
			loginUser.setRoles(userData.getRoles());
			loginUser.setOrgCode(userData.getOrgCode());
			loginUser.setNodeCode(userData.getNodeCode());
			loginUser.setEmail(userData.getEmail());
			loginUser.setMobile(userData.getMobile());
			loginUser.setIsActive(userData.getIsActive());
			loginUser.setHomeUrl(userData.getHomeUrl());

			//-------------------------------------------------------
			String roles = userData.getRoles();
			// A role string containing "singleLogin", e.g. "admin,singleLogin", disables multiple
			// logins; any other value allows them.
			if (roles != null && roles.indexOf("singleLogin") >= 0) {
				loginUser.setMultiLogin(false); // 单用户登录
			} else {
				loginUser.setMultiLogin(true); // 多用户登录
			}

			// The id is replaced with the stored login id, so a login by mobile or email is logged
			// under that login id.
			loginId = userData.getLoginId(); //用户登录标识，或用户登录名
			result = true;
		}

		//记入操作日志表,此处只记录登录日志
		appLogService.logLoginAction(loginId, result);
		// The log call above runs for both outcomes before the result is returned.
		return result;
	}

    /**
     * 服务接口
     * 验证接口入参合法性，即数据签名验证
     * 返回true合法
     * 返回false非法
     *
     * @param inputSign
     * @param appId
     * @param appKey
     * @param nonce
     * @param time
     * @return
     */
	public boolean verifyDataSign(String inputSign, String appId, String appKey, String nonce, String time) {
        // Without appId or appKey the check fails before any hashing.
        if (appId == null || appKey == null) {
            log.error("The appId or appKey is null");
            return false;
        }

        // The signature is the lowercase MD5 hex of appId+appKey+nonce+time, with a null nonce or
        // time joined as "null"; e.g. "a","k","n","t" hash "aknt". The comparison is
        // case-sensitive.
        String signData = DigestUtils.md5Hex(appId + appKey + nonce + time);
        if (!signData.equals(inputSign)) {
            return false;
        }
        
        return true;
    }
    
	public boolean removeUserToken(String loginUserId, String userToken) {
		// Removal goes by token alone; the token service's result is returned unchanged.
		return tokenService.removeToken(userToken);
	}
    
  	public String getAppToken(String appId, String appName, Map extraData) {
  		String appToken = tokenService.getAppToken(appId, appName, extraData);
  		return appToken;
  	}
    
  //服务接口
  	public String getUserToken(String loginId, String password, Map extraData) {
  		String userToken = tokenService.getUserToken(loginId, password, extraData);
  		return userToken;
  	}

    //服务接口
    public String verifyToken(String token, String userIP, String extraData) {
    	// extraData arrives as a JSON object string; if it is null, null is passed on.
    	Map extraDataMap = null;
    	if(extraData != null) {
    		extraDataMap = JSON.parseObject(extraData);
    	}
		String tokenData = tokenService.verifyAccessToken(token, userIP, extraDataMap);
		return tokenData;
	}
    
    ////////////////////////////////////////////////////
    
    public String getCookieNameForLoginId(){
		// A blank configured name falls back to the constant; the getters below do the same with
		// their own config keys.
		String name = GlobalConfig.getConfigValue("filter.cookie.loginId");
		if(ExStringUtils.isBlank(name)){
			name = SysLoginService.KEY_LOGIN_ID;
		}
		return name;
    }
	
	public String getCookieNameForLoginToken(){
		String name = GlobalConfig.getConfigValue("filter.cookie.loginToken");
		if(ExStringUtils.isBlank(name)){
			name = SysLoginService.KEY_LOGIN_TOKEN;
		}
		return name;
    }
	
	public String getCookieNameForLoginUserName() {
		String name = GlobalConfig.getConfigValue("filter.cookie.loginUserName");
		if(ExStringUtils.isBlank(name)){
			name = SysLoginService.KEY_USER_NAME;
		}
		return name;
    }
	
	public String getCookieNameForLoginUserOrgCode(){
		String name = GlobalConfig.getConfigValue("filter.cookie.loginUserOrgCode");
		if(ExStringUtils.isBlank(name)){
			name = SysLoginService.KEY_USER_ORGANIZATION;
		}
		return name;
    }
	
	public String getCookieNameForLoginContextPath(){
		String name = GlobalConfig.getConfigValue("filter.cookie.loginContextPath");
		if(ExStringUtils.isBlank(name)){
			name = SysLoginService.KEY_CONTEXT_PATH;
		}
		return name;
    }
    
	//获取应用名称
	public String findAppName(String appId) {
		try{
			// The app id finds a user row whose userName is the app name; no row, either as null
			// or as EmptyResultDataAccessException, gives null.
			SysUser userData = sysUserRepos.findByAppId(appId);
			if(userData == null) {
				return null;
			}
			return userData.getUserName();
		}catch(EmptyResultDataAccessException e) {
			return null;
		}
	}
	
	//获取应用密钥
	public String findAppKey(String appId) {
		try{
			SysUser userData = sysUserRepos.findByAppId(appId);
			if(userData == null) {
				return null;
			}
			// The app key is the password column of the row found by app id.
			return userData.getPassword();
		}catch(EmptyResultDataAccessException e) {
			return null;
		}
	}
}
