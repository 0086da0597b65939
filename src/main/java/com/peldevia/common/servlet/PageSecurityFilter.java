/*
 * Servlet filter that lets a request through only if its path is public, or if it carries a valid,
 * unexpired login token whose user has rights to that path; otherwise it redirects. doFilter calls
 * checkSecurity, which tries isPublicResource first, then reads the login cookies or the "token"
 * parameter. It validates the token with checkTokenExpiredTime, which reads the "UserTokenCache"
 * cache and falls back to the remote token service through getTokenData. Finally checkUserRight
 * asks the Spring AppConfigService bean. A null result means the request may pass, and any message
 * selects the redirect.
 */
package com.peldevia.common.servlet;

import com.alibaba.fastjson.JSON;
import com.peldevia.common.service.AppConfigService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.utils.ExCacheUtils;
import org.caltadex.common.utils.ExRequestUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.caltadex.service.token.TokenService;
import org.caltadex.service.token.TokenServiceFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 角色认证页面过滤，登陆页面跳转
 */
public class PageSecurityFilter implements Filter {
	private static Log log = LogFactory.getLog(PageSecurityFilter.class);
    private static final String X_REQUESTED_WITH = "X-Requested-With";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {}

	@Override
	public void destroy() {}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		String requestUrl = request.getRequestURI();
		// The encoding must be set before any parameter is read, and checkSecurity reads the
		// "token" parameter, so this line has to stay above that call.
		request.setCharacterEncoding("UTF-8");
		String resultMsg = checkSecurity(request);
		if (resultMsg != null) {
			log.debug("过滤结果:"+requestUrl+" = "+resultMsg);
		} else {
			log.debug("访问:"+requestUrl);
		}
		// 登出
		if (requestUrl.endsWith("/logout.html")) {
			ExRequestUtils.removeCookie(request, response, "LTJ_WEBOA_LOGIN_ID");
			ExRequestUtils.removeCookie(request, response, "LTJ_WEBOA_LOGIN_TOKEN");
            request.getSession().invalidate();
		}
		
		if (resultMsg == null) {
			chain.doFilter(request, response);
			return;
		} else {
			response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
			String contextPath = request.getContextPath();
			String redirectUrl = null;
			// Only the message returned when checkUserRight fails goes to the error page; every
			// other message (no cookie, unknown, invalid or expired token, no user id) goes to the
			// login page.
			if ("未找到URL访问权限信息".equalsIgnoreCase(resultMsg)) {
				redirectUrl = "/error.html?msg=" + URLEncoder.encode(resultMsg, "UTF-8");
				if (!"/".equalsIgnoreCase(contextPath)) {
					redirectUrl = contextPath + redirectUrl;
				}
			} else {
				// The login page comes from "filter.login.url", or "/login.html" if that is unset,
				// and gets the context path prefixed.
				redirectUrl = GlobalConfig.getConfigValue("filter.login.url");
				if( redirectUrl == null) {
					redirectUrl = "/login.html";
				}
				if (!"/".equalsIgnoreCase(contextPath)) {
					redirectUrl = contextPath + redirectUrl;
				}
				String backtoUrl = request.getRequestURL().toString();
				if( request.getQueryString() != null ) {
				    backtoUrl = backtoUrl + "?"+request.getQueryString();
				}
				redirectUrl += "?backtoUrl="+URLEncoder.encode(backtoUrl, "UTF-8");
			}
			log.debug("转向3:" + redirectUrl);
            response.sendRedirect(redirectUrl);
		}
	}

	/**
	 * 获取请求的路径
	 * @param request
	 * @return
	 */
	protected String getRequestUrl(HttpServletRequest request) {
		// Strips the context path so the patterns and rights checks see paths relative to the
		// application, e.g. "/app/login.html" under context "/app" gives "/login.html"; with the
		// root context "" the substring leaves the URI unchanged.
		String requestUrl = request.getRequestURI();
		String contextPath = request.getContextPath();
		if (!"/".equalsIgnoreCase(contextPath)) {
			requestUrl = requestUrl.substring(contextPath.length());
		}
		return requestUrl;
	}
	
	/**
	 * 不需要进行访问权限检查的请求
	 * @param request
	 * @return
	 */
	protected boolean isPublicResource(HttpServletRequest request) {
		String requestUrl = getRequestUrl(request);
		// Each comma-separated entry is used as a regular expression with String.matches, which
		// must match the whole path, so "/" admits only the root while "^/assets/.*" admits
		// everything under /assets/.
		String configValue = "/, /login.html, /logout.html , ^/assets/.*";
		String loginUrl = GlobalConfig.getConfigValue("filter.login.url");
		if (ExStringUtils.isNotBlank(loginUrl)) {
			configValue += "," + loginUrl;
		}
		String publicUrls = GlobalConfig.getConfigValue("filter.public.urls");
		if (ExStringUtils.isNotBlank(publicUrls)) {
			configValue += "," + publicUrls;
		}
		// The configured login URL and the "filter.public.urls" entries are appended to the
		// built-in list, and the first match makes the request public.
		String[] urlPatterns = ExStringUtils.split(configValue, ",");
		for(String regex: urlPatterns) {
			if( requestUrl.matches(regex) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断请求有访问权限，若权限认证不通过,则跳转到登陆页面
	 * @param request
	 * @return
	 */
	protected String checkSecurity(HttpServletRequest request) {
		if( isPublicResource(request)) {
			return null;
		}
		// 获取登陆用户Cookie中的登录ID
		String name = GlobalConfig.getConfigValue("filter.cookie.loginId");
		if( ExStringUtils.isBlank(name)) {
			name = "LTJ_WEBOA_LOGIN_ID";
		}
		String loginId = ExRequestUtils.getCookieValue(request, name);
		// 获取登陆用户Cookie中的token验证串
		name = GlobalConfig.getConfigValue("filter.cookie.loginToken");
		if( ExStringUtils.isBlank(name)) {
			name = "LTJ_WEBOA_LOGIN_TOKEN";
		}
		String loginToken = ExRequestUtils.getCookieValue(request, name);
		// 如果cookie中的登陆token在再不到,则在通过url中的token再找一次
		if (loginToken == null) {
			loginToken = request.getParameter("token");
		}
		// 未找到登陆用户信息
		if (loginId == null && loginToken == null) {
			return "未找到登录用户信息";
		}
		String userIP = ExRequestUtils.getUserIP(request);
		// 获取服务器中保存的登陆用信息
        String tokenResult = checkTokenExpiredTime(loginToken, userIP);
        if (tokenResult != null) {
			log.error(request.getRequestURI()+", userToken校验结果:" + tokenResult);
			return tokenResult;
		}
		// 使用登录令牌中对应的用户ID
		Map tokenData = loginToken == null ? null : (Map)ExCacheUtils.getData("UserTokenCache", loginToken);
		if (tokenData == null || tokenData.get("loginUserId") == null) {
			return "未找到有效的用户ID信息";
		}
		String tokenUserId = String.valueOf(tokenData.get("loginUserId"));
		// 检查用户加载函数权限
		if (!checkUserRight(request, tokenUserId)) {
			return "未找到URL访问权限信息";
		}
		return null;
	}
	
	/**
	 * 调用远程Token服务返回VerifiedAppInfo值
	 * @param userToken
	 * @param userIP
	 * @return
	 *		可能的返回值{"secretKey":"...",
	 * 						"appId":"...",
	 *						"appName":"...",
	 * 						"permissions":"",
	 *						"status":"OK",
	 *						"expiredTime":"...",
	 *						"extraData":null}
	 */
	public Map getTokenData(String userToken, String userIP) {
		// A token service is created on each call for the configured "token.appName", and its JSON
		// reply is parsed into a Map by fastjson.
		String appName = GlobalConfig.getConfigValue("token.appName");
		TokenService tokenService = TokenServiceFactory
				.createTokenService(appName);
		String resultText = tokenService.verifyAccessToken(userToken, userIP, null);
		Map tokenData = JSON.parseObject(resultText);
		return tokenData;
	}
	
	/**
	 * 删除远程Token服务上的token信息
	 * @param token
	 * @return 删除结果
	 */
	public boolean removeTokenData(String token) {
		String appName = GlobalConfig.getConfigValue("token.appName");
		TokenService tokenService = TokenServiceFactory
				.createTokenService(appName);
		return tokenService.removeToken(token);
	}
	
	/**
	 * 检查token是否过期,同时缓存token信息,
	 * 缓存会减少Token服务的请求访问
	 * @param token
	 * @param userIP
	 * @return
	 */
	protected String checkTokenExpiredTime( String token, String userIP) {
	    // 获取服务器中保存的登陆用信息
        Map tokenData = (Map)ExCacheUtils.getData("UserTokenCache", token);
        if( tokenData == null || tokenData.isEmpty() ) {
            tokenData = getTokenData(token, userIP);
        }
        log.debug("登录令牌信息="+tokenData);
		// Normalization: loginUserId falls back to userName and then to appId, and a Date
		// expiredTime is turned into epoch milliseconds so that the cached map holds a Long.
		if( tokenData != null && tokenData.get("token") != null) {
            if( tokenData.get("loginUserId") == null && tokenData.get("userName") != null) {
                tokenData.put("loginUserId", tokenData.get("userName"));
            }
            if( tokenData.get("loginUserId") == null && tokenData.get("appId") != null) {
                tokenData.put("loginUserId", tokenData.get("appId"));
            }
            if( tokenData.get("expiredTime") != null && tokenData.get("expiredTime") instanceof Date ) {
				Date expiredDate = (Date)tokenData.get("expiredTime");
                tokenData.put("expiredTime", expiredDate.getTime());
            }
		}
		// The messages are checked in order: no data, then data without a "token" key, then
		// expiry.
		if( tokenData == null) {
			return "此TOKEN值不存在";
		} else
		if( tokenData != null && tokenData.get("token") == null) {
			return "此TOKEN值无效";
		} else
		if( token != null ) {
			// An expiredTime that is missing or is neither a Date nor a Long stays 0, and the
			// comparison below then treats the token as expired.
			long expiredTime = 0;
			if( tokenData.get("expiredTime") instanceof Date) {
				expiredTime = ((Date)tokenData.get("expiredTime")).getTime();
			} else
			if( tokenData.get("expiredTime") instanceof Long) {
				expiredTime = (Long)tokenData.get("expiredTime");
			}
		    // An expired token is removed from the local cache and from the remote token service,
		    // so the next request fails again with "no such token".
		    if( System.currentTimeMillis() > expiredTime ) {
				// 移除缓存
				ExCacheUtils.removeCache("UserTokenCache", token);
				removeTokenData(token);
				return "此TOKEN已过期了,请重新获取";
			}
			if( tokenData.get("loginUserId") == null && tokenData.get("appId") == null) {
				return "未找到有效的用户ID信息";
			}
            // Each successful check refreshes two entries: "Session-" plus the user id maps to the
            // token, and the token maps to its data.
            ExCacheUtils.cacheData("UserTokenCache", "Session-" + tokenData.get("loginUserId"), token);
            ExCacheUtils.cacheData("UserTokenCache", token, tokenData);
		}
		return null;
	}

	/**
	 * 检查用户加载函数权限
	 * @param request
	 * @param loginId
	 * @return
	 */
	protected boolean checkUserRight(HttpServletRequest request, String loginId) {
		String requestUrl = getRequestUrl(request);
        // getRequiredWebApplicationContext throws if no Spring web context is registered. The
        // login user id is set on the bean before the rights query; paths starting with "/api" are
        // checked as service-interface rights, and all others as menu rights.
        ApplicationContext appContext = WebApplicationContextUtils.getRequiredWebApplicationContext(request.getServletContext());
		AppConfigService appConfigService = appContext.getBean(AppConfigService.class);
		appConfigService.setLoginUserId(loginId);
        if(requestUrl.startsWith("/api")) {
            return appConfigService.hasServiceInterfaceRight(requestUrl);
		} else {
			return appConfigService.hasMenuRight(requestUrl);
		}
	}
}
