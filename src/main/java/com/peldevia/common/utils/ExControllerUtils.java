/*
 * Controller helpers. checkLoginUser returns null when the request carries a token the token
 * service accepts, and otherwise a result map with an error code. getDataList resolves a named
 * query on a repository and returns a result map with resultCode 0, "rows" and "total".
 */
package com.peldevia.common.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.caltadex.common.DataRepository;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.NamedQuery;
import org.caltadex.common.OperationException;
import org.caltadex.common.utils.ExRequestUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.caltadex.service.token.TokenServiceFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 控制器公共处理：登录检查、命名查询的数据列表
 */
public class ExControllerUtils {

	/**
	 * 检查请求的登录令牌，有效时返回null，否则返回提示信息
	 */
	public static Map checkLoginUser(HttpServletRequest request) {
		// The token comes from the login cookie, or else from the "token" request parameter.
		String token = ExRequestUtils.getLoginToken(request);
		if (token == null) {
			return ExStringUtils.buildResultMessage(40001, "用户未登录,请先登录");
		}
		// The token service is chosen by the token.appName setting and verifies the token against
		// the client IP. Its reply is parsed as JSON and must contain a "token" member.
		String tokenData = TokenServiceFactory.createTokenService(GlobalConfig.getConfigValue("token.appName"))
				.verifyAccessToken(token, ExRequestUtils.getUserIP(request), null);
		JSONObject json = JSON.parseObject(tokenData);
		if (json == null || json.get("token") == null) {
			return ExStringUtils.buildResultMessage(40002, "登录令牌无效,请重新登录");
		}
		return null;
	}

	/**
	 * 按命名查询获取数据：方法查询调用仓库中的同名方法，条件查询按pageIndex和pageSize分页
	 */
	public static Map getDataList(DataRepository repository, String filter, Map paramMap) {
		NamedQuery namedQuery = repository.getNamedQuery(filter);
		if (namedQuery == null) {
			throw new OperationException("未定义的查询:" + filter);
		}
		List rows;
		int total;
		if (namedQuery.isMethodQuery()) {
			try {
				// A method query calls the repository's public method named exactly like the
				// filter, passing the parameter map.
				rows = (List) repository.getClass().getMethod(filter, Map.class).invoke(repository, paramMap);
			} catch (InvocationTargetException ex) {
				// The invoked method's own exception is unwrapped and wrapped again as an
				// OperationException.
				throw new OperationException((Exception) ex.getCause());
			} catch (ReflectiveOperationException ex) {
				throw new OperationException(ex);
			}
			// For a method query, total is the size of the returned list, and no paging is
			// applied.
			total = rows.size();
		} else {
			String[] paramNames = namedQuery.getParamNames();
			Object[] params = new Object[paramNames.length];
			for (int i = 0; i < paramNames.length; i++) {
				// Values are bound in the order of the query's paramNames; a name missing from the
				// map binds null.
				params[i] = paramMap.get(paramNames[i]);
			}
			// A missing or non-numeric page value falls back to page 0 with a size of 10.
			int pageIndex = ExStringUtils.parseInt((String) paramMap.get("pageIndex"), 0);
			int pageSize = ExStringUtils.parseInt((String) paramMap.get("pageSize"), 10);
			rows = repository.queryDataByPage(namedQuery.getWhereClause(), null, pageIndex, pageSize, params);
			// total counts every matching row, regardless of the page.
			total = repository.countData(namedQuery.getWhereClause(), params);
		}
		Map resultMap = ExStringUtils.buildResultMessage(0, "OK");
		resultMap.put("rows", rows);
		resultMap.put("total", total);
		return resultMap;
	}
}
