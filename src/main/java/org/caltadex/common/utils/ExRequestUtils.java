/*
 * Servlet request helpers. They build a parameter map from query/form parameters plus a JSON body,
 * read, add and clear cookies, and find the login id, the login token and the client IP.
 */
package org.caltadex.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.caltadex.common.GlobalConfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * HTTP请求工具类
 */
public class ExRequestUtils {

	/**
	 * 请求参数（多值以逗号连接）及JSON包体的顶层成员
	 */
	public static Map buildParametersMap(HttpServletRequest request) throws IOException {
		Map paramMap = new HashMap();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// Multiple values for one name are joined with commas, so ids=1&ids=2 gives "1,2".
			paramMap.put(name, ExStringUtils.concat(request.getParameterValues(name)));
		}
		String contentType = request.getContentType();
		// Any content type containing "json" has its body parsed. Top-level JSON members overwrite
		// request parameters with the same name and keep their JSON types, so map values need not
		// be Strings.
		if (contentType != null && contentType.toLowerCase().contains("json")) {
			String body = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
			JSONObject json = JSON.parseObject(body);
			if (json != null) {
				paramMap.putAll(json);
			}
		}
		return paramMap;
	}

	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public static void setCookie(HttpServletRequest request, HttpServletResponse response, Cookie cookie) {
		response.addCookie(cookie);
	}

	public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		Cookie cookie = new Cookie(name, null);
		// Max age 0 with path "/" tells the browser to drop the cookie; a cookie that was set on a
		// different path is not matched.
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	public static String getLoginId(HttpServletRequest request) {
		// The cookie name comes from the filter.cookie.loginId setting, with a built-in default.
		return getCookieValue(request, GlobalConfig.getConfigValue("filter.cookie.loginId", "LTJ_WEBOA_LOGIN_ID"));
	}

	public static String getLoginToken(HttpServletRequest request) {
		String token = getCookieValue(request, GlobalConfig.getConfigValue("filter.cookie.loginToken", "LTJ_WEBOA_LOGIN_TOKEN"));
		// The cookie takes precedence; the "token" request parameter is only a fallback.
		return token != null ? token : request.getParameter("token");
	}

	public static String getUserIP(HttpServletRequest request) {
		// When the x-forwarded-for header is present it is returned whole, and it may list several
		// comma-separated addresses. Otherwise the socket's remote address is used.
		String ip = request.getHeader("x-forwarded-for");
		return ip != null ? ip : request.getRemoteAddr();
	}
}
