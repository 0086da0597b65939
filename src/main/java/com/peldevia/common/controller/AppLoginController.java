/*
 * Handles /api login, logout and token endpoints on top of SysLoginService. Password login picks
 * the lookup column from the shape of the login id, checks credentials, obtains a user token and
 * stores login id, token, user name, org code and context path in browser cookies. Logout removes
 * the server-side token, the session and those same five cookies. The token create, verify and
 * remove endpoints first check a signature built from appId, the app's key, nonce and time, then
 * issue, check or drop a token. Entry logging goes through maskSecrets.
 */
package com.peldevia.common.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldevia.common.model.LoginUserBean;
import com.peldevia.common.service.SysLoginService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.utils.ExDateUtils;
import org.caltadex.common.utils.ExRequestUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Identity and access management(IAM)  App Login Controller
 * File : AppLoginController.java
 */


@Controller
@RequestMapping(value = "/api")
public class AppLoginController {
    protected final Logger log = LoggerFactory.getLogger(AppLoginController.class);

    @Autowired
    private SysLoginService loginService;


    @RequestMapping(value = "/logout", produces = "application/json")
    public Object appLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The server-side token is dropped first, using the id and token carried by the request;
        // then the session is ended and the cookies written at password login are cleared under
        // the same names.
        loginService.removeUserToken(ExRequestUtils.getLoginId(request), ExRequestUtils.getLoginToken(request));
        request.getSession().invalidate();
        ExRequestUtils.removeCookie(request, response, loginService.getCookieNameForLoginId());
        ExRequestUtils.removeCookie(request, response, loginService.getCookieNameForLoginToken());
        ExRequestUtils.removeCookie(request, response, loginService.getCookieNameForLoginUserName());
        ExRequestUtils.removeCookie(request, response, loginService.getCookieNameForLoginUserOrgCode());
        ExRequestUtils.removeCookie(request, response, loginService.getCookieNameForLoginContextPath());
        Map resultMap = ExStringUtils.buildResultMessage(0, "退出成功");
        return resultMap;
    }

    @RequestMapping(value = "/login/mobile", produces = "application/json")
    public Object appLoginActionByMobile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Mobile login is simply the password login; there, a login id that looks like a mobile
        // number switches the lookup column to Mobile.
        return appLoginActionByPassword(request, response);
    }

    /**
     * 根据用户登录信息验证后，获取用户登录TOKEN信息，采用API形式
     */
    @RequestMapping(value = "/login/token/create", produces = "application/json")
    public Object appLoginActionByToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map paramMap = ExRequestUtils.buildParametersMap(request);
        log.debug("输入参数:" + maskSecrets(paramMap));
        Map resultMap = new HashMap();
        try {
            String idColumn = "loginId";
            String sign = (String) paramMap.get("sign");
            // String.valueOf turns a missing nonce or time into the text null, and that text is
            // what goes into signature verification.
            String nonce = String.valueOf(paramMap.get("nonce"));
            String time = String.valueOf(paramMap.get("time"));
            String appId = (String) paramMap.get("appId");
            // Without a bizData parameter the text {} is parsed, giving an empty object, so the
            // getString calls below return null instead of failing; with no userLoginId, an app
            // token is then issued.
            String bizDataText = "{}";
            if (paramMap.get("bizData") != null) {
                bizDataText = (String) paramMap.get("bizData");
            }
            JSONObject bizData = JSON.parseObject(bizDataText);
            //bizData 相关参数
            String userLoginId = bizData.getString("userLoginId");
            String userPassword = bizData.getString("userPassword");
            Map extraData = new HashMap();
            // A malformed extraData is only logged; the empty map stays in place and the request
            // goes on.
            try {
                extraData = JSON.parseObject(bizData.getString("extraData"));
            } catch (Exception ex) {
                log.error("参数格式有误:" + bizData.getString("extraData"));
            }

            //根据appId找到对应的appKey以及对应的名称
            String appKey = loginService.findAppKey(appId);
            String appName = loginService.findAppName(appId);
            boolean verifyResult = loginService.verifyDataSign(sign, appId, appKey, nonce, time);
            if (!verifyResult) {
                resultMap = ExStringUtils.buildResultMessage(-1, "验签失败,AppID或AppKey不正确");
                return resultMap;
            }
            // userLoginId decides the kind of token: when present, a user token is issued after
            // login; when absent, an app token is issued for appId.
            if (userLoginId != null) {
                LoginUserBean loginUser = new LoginUserBean();

                //验证用户登录信息
                boolean loginResult = loginService.doLogin(idColumn, userLoginId, userPassword, loginUser);
                String validateUserPassword = GlobalConfig.getConfigValue("token.validateUserPassword");
                // With token.validateUserPassword set to No in any letter case, a token is issued
                // even when doLogin fails; userName and orgCode then come from whatever doLogin
                // left in loginUser.
                if (loginResult || "No".equalsIgnoreCase(validateUserPassword)) {
                    //登录成功,获取TOKEN
                    String userToken = loginService.getUserToken(userLoginId, userPassword, extraData);
                    if (userToken == null) {
                        // Thrown so that the outer catch answers code -1 with this message
                        // appended.
                        throw new RuntimeException("The token service has error.");
                    } else {
                        resultMap = ExStringUtils.buildResultMessage(0, "获取用户登录令牌成功");
                        resultMap.put("token", userToken);
                        resultMap.put("tokenCreatedTime", ExDateUtils.formatDateTime(new Date()));
                        // Expiry is an epoch-millisecond number two hours ahead (7200000 ms = 120
                        // min), unlike the formatted created time; e.g. for a current time of T
                        // millis, the expiry is T + 7200000.
                        resultMap.put("tokenExpiredTime", System.currentTimeMillis() + 7200000L);
                        resultMap.put("userName", loginUser.getUserName());
                        resultMap.put("loginId", userLoginId);
                        resultMap.put("orgCode", loginUser.getOrgCode());
                    }
                } else {
                    resultMap = ExStringUtils.buildResultMessage(-1, "登录失败,帐号或密码不正确");
                }
            } else {
                resultMap = ExStringUtils.buildResultMessage(0, "获取系统通讯令牌成功");
                // The app token is built from appId, its registered name and extraData, and the
                // response carries appName instead of user fields.
                resultMap.put("token", loginService.getAppToken(appId, appName, extraData));
                resultMap.put("tokenCreatedTime", ExDateUtils.formatDateTime(new Date()));
                resultMap.put("tokenExpiredTime", System.currentTimeMillis() + 7200000L);
                resultMap.put("appName", loginService.findAppName(appId));
            }
        } catch (Exception ex) {
            // Any failure above, including the token service error, becomes code -1 with the
            // exception message.
            resultMap = ExStringUtils.buildResultMessage(-1, "登录出错," + ex.getMessage());
            log.error(ex.getMessage(), ex);
        }
        return resultMap;
    }

    /**
     * 系统用户登录验证
     */
    @RequestMapping(value = "/login/userPassword", produces = "application/json")
    public Object appLoginActionByPassword(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map paramMap = ExRequestUtils.buildParametersMap(request);
        log.debug("输入参数:" + maskSecrets(paramMap));
        Map resultMap = new HashMap();
        try {
            String idColumn = "loginId";
            String loginId = (String) paramMap.get("loginId");//loginID,email,mobile
            String password = (String) paramMap.get("password");
            String backtoUrl = (String) paramMap.get("backtoUrl");
            // The lookup column follows the shape of loginId: an email address gives email, a
            // mobile number gives Mobile, and anything else, or null, keeps loginId.
            if (loginId != null && ExStringUtils.isEmail(loginId)) {
                idColumn = "email";
            } else if (loginId != null && ExStringUtils.isMobile(loginId)) {
                idColumn = "Mobile";
            }
            LoginUserBean loginUser = new LoginUserBean();
            // loginUser is read after doLogin, and its fields feed extraData, the response and the
            // cookies.
            boolean loginResult = loginService.doLogin(idColumn, loginId, password, loginUser);
            if (loginResult) {
                resultMap = ExStringUtils.buildResultMessage(0, "登录成功");
                // The token and cookies use the account's own login id from loginUser, not the
                // email or mobile number the caller typed.
                String userLoginId = loginUser.getLoginId();
                Map extraData = new HashMap();
                // extraData hands the user's profile fields to the token service along with the id
                // and password.
                extraData.put("orgCode", loginUser.getOrgCode());
                extraData.put("userName", loginUser.getUserName());
                extraData.put("nickName", loginUser.getNickName());
                extraData.put("mobile", loginUser.getMobile());
                extraData.put("email", loginUser.getEmail());
                //登录成功,获取TOKEN
                String userToken = loginService.getUserToken(userLoginId, password, extraData);
                if (userToken == null) {
                    throw new RuntimeException("The token service has error.");
                } else if (ExStringUtils.isBlank(backtoUrl)) {
                    backtoUrl = "index.html";
                }

                //记录返回登录成功的页面ROUTE
                resultMap.put("backtoUrl", backtoUrl);
                resultMap.put("userName", loginUser.getUserName());
                resultMap.put("loginId", userLoginId);
                resultMap.put("orgCode", loginUser.getOrgCode());
                resultMap.put("userToken", userToken);
                // All five cookies use max age -1, so they last until the browser closes, and path
                // /, so every path on the host receives them; appLogout removes the same names.
                Cookie contextPathCookie = new Cookie(loginService.getCookieNameForLoginContextPath(), request.getContextPath());
                contextPathCookie.setMaxAge(-1);
                contextPathCookie.setPath("/");

                Cookie loginUserCookie = new Cookie(loginService.getCookieNameForLoginId(), userLoginId);
                loginUserCookie.setMaxAge(-1);
                loginUserCookie.setPath("/");

                Cookie tokenCookie = new Cookie(loginService.getCookieNameForLoginToken(), userToken);
                tokenCookie.setMaxAge(-1);
                tokenCookie.setPath("/");
                // The user name is URL-encoded in UTF-8 because cookie values cannot carry raw
                // spaces or non-ASCII characters; a null name makes encode throw, and the request
                // ends in the -1 branch.
                String name = URLEncoder.encode(loginUser.getUserName(), "UTF-8");
                Cookie userNameCookie = new Cookie(loginService.getCookieNameForLoginUserName(), name);
                userNameCookie.setMaxAge(-1);
                userNameCookie.setPath("/");

                Cookie userOrgCodeCookie = new Cookie(loginService.getCookieNameForLoginUserOrgCode(), loginUser.getOrgCode());
                userOrgCodeCookie.setMaxAge(-1);
                userOrgCodeCookie.setPath("/");

                ExRequestUtils.setCookie(request, response, loginUserCookie);
                ExRequestUtils.setCookie(request, response, tokenCookie);
                ExRequestUtils.setCookie(request, response, userNameCookie);
                ExRequestUtils.setCookie(request, response, userOrgCodeCookie);
                ExRequestUtils.setCookie(request, response, contextPathCookie);
            } else {
                // Failed credentials give code 50001 rather than -1, which is kept for exceptions.
                resultMap = ExStringUtils.buildResultMessage(50001, "登录失败，密码不正确");
            }
        } catch (Exception ex) {
            resultMap = ExStringUtils.buildResultMessage(-1, "登录出错," + ex.getMessage());
            log.error(ex.getMessage(), ex);
        }
        return resultMap;

    }

    /**
     * 验证USER TOKEN
     */
    @RequestMapping(value = "/login/token/verify", produces = "application/json")
    public Object verifyToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map paramMap = ExRequestUtils.buildParametersMap(request);
        log.debug("输入参数:" + maskSecrets(paramMap));
        Map resultMap = new HashMap();

        //验签
        String appId = (String) paramMap.get("appId");
        String sign = (String) paramMap.get("sign");
        String appKey = loginService.findAppKey(appId);
        String nonce = String.valueOf(paramMap.get("nonce"));
        String time = String.valueOf(paramMap.get("time"));
        // The signature is checked before tokenInfo is read; a failure answers 16801.
        if (!loginService.verifyDataSign(sign, appId, appKey, nonce, time)) {
            resultMap = ExStringUtils.buildResultMessage(16801, "数据验签失败");
            return resultMap;
        }


        //得到TOKEN
        String userIP = null;
        String token = null;
        JSONObject userTokenMap = null;
        // tokenInfo may arrive already parsed as a JSONObject or as JSON text. A String value
        // fails the cast with ClassCastException and is parsed instead; a missing value casts to
        // null without an exception.
        try {
            userTokenMap = (JSONObject) paramMap.get("tokenInfo");
        } catch (Exception ex) {
            userTokenMap = JSON.parseObject((String) paramMap.get("tokenInfo"));
        }

        if (userTokenMap != null) {
            token = userTokenMap.getString("token");
            userIP = userTokenMap.getString("userIP");
            // extraData is passed on as raw text and is not parsed here.
            String extraData = (String) paramMap.get("extraData");//额外的验证参数
            if (token == null) {
                resultMap.put("resultCode", 1301);
                resultMap.put("resultMsg", "缺少USER TOKEN");
                return resultMap;
            }

            //验证USER TOKEN
            String jsonText = loginService.verifyToken(token, userIP, extraData);
            if (jsonText != null) {
                resultMap = JSON.parseObject(jsonText);
            }
        } else {
            log.error("错误参数:" + paramMap);
            // 1302 means tokenInfo was absent.
            resultMap.put("resultCode", 1302);
            resultMap.put("resultMsg", "错误的参数:" + paramMap);
        }
        return resultMap;
    }


    /**
     * 移除USER TOKEN，即用户退出
     */
    @RequestMapping(value = "/login/token/remove", produces = "application/json")
    public Object removeToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map paramMap = ExRequestUtils.buildParametersMap(request);
        log.debug("输入参数:" + maskSecrets(paramMap));
        Map resultMap = new HashMap();

        //验签
        String appId = (String) paramMap.get("appId");
        String sign = (String) paramMap.get("sign");
        String appKey = loginService.findAppKey(appId);
        String nonce = String.valueOf(paramMap.get("nonce"));
        String time = String.valueOf(paramMap.get("time"));
        // This is the same signature check as in verifyToken, made before any token is touched.
        if (!loginService.verifyDataSign(sign, appId, appKey, nonce, time)) {
            resultMap = ExStringUtils.buildResultMessage(16801, "数据验签失败");
            return resultMap;
        }


        //得到TOKEN
        String loginUserId = null;
        String userToken = null;
        JSONObject userTokenMap = null;
        try {
            userTokenMap = (JSONObject) paramMap.get("tokenInfo");
        } catch (Exception ex) {
            userTokenMap = JSON.parseObject((String) paramMap.get("tokenInfo"));
        }

        if (userTokenMap != null) {
            userToken = userTokenMap.getString("token");
            // Removal keys on loginUserId from tokenInfo, whereas verification reads userIP
            // instead.
            loginUserId = userTokenMap.getString("loginUserId");
            // A tokenInfo without a token stops with 1301 before the service is called.
            if (userToken == null) {
                resultMap.put("resultCode", 1301);
                resultMap.put("resultMsg", "缺少USER TOKEN");
                return resultMap;
            }
            // The service result alone decides between 0 and -1.
            boolean result = loginService.removeUserToken(loginUserId, userToken);
            if (result) {
                resultMap.put("resultCode", 0);
                resultMap.put("resultMsg", "清除TOKEN成功");
            } else {
                resultMap.put("resultCode", -1);
                resultMap.put("resultMsg", "清除TOKEN失败");
            }
        } else {
            log.error("错误参数:" + paramMap);
            resultMap.put("resultCode", 1302);
            resultMap.put("resultMsg", "错误的参数:" + paramMap);
        }
        return resultMap;
    }

    // Copy of the request parameters with credentials and tokens masked, for logging only
    private Map maskSecrets(Map paramMap) {
        // A null map is passed straight through, so log calls need no check.
        if (paramMap == null) {
            return null;
        }
        // The map is shallow-copied, so masking never alters the map the handler goes on using.
        // Only keys already present are replaced, e.g. {loginId=a, password=x} logs as {loginId=a,
        // password=******}.
        Map safeMap = new HashMap(paramMap);
        for (String key : new String[]{"password", "bizData", "tokenInfo"}) {
            if (safeMap.containsKey(key)) {
                safeMap.put(key, "******");
            }
        }
        return safeMap;
    }

}
