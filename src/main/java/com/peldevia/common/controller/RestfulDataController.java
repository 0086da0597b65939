/*
 * Serves JSON requests under /api/rest/ whose path names a data repository and ends in an action:
 * list, get, save, delete or command. getRepositoryByName turns the path between the prefix and
 * the action into a repository. That repository is either a Spring bean with a Repository suffix
 * or, when the name holds a slash, a class found through a configured package. List requests go to
 * ExControllerUtils.getDataList with a filter, and the others pass through routeAction into
 * performAction, which switches on the action name. An OperationException is reported as a map
 * with resultCode and resultMsg.
 */
package com.peldevia.common.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldevia.common.utils.ExControllerUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.DataObject;
import org.caltadex.common.DataRepository;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.OperationException;
import org.caltadex.common.utils.ExBeanUtils;
import org.caltadex.common.utils.ExRequestUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Controller
@RequestMapping("/api/rest")
public class RestfulDataController {
	/**
	 * Must match the class-level mapping, because getDataObjectURI cuts the repository name
	 * starting just after this text.
	 */
	protected final String prefix = "/api/rest/";
	protected final Logger log = LoggerFactory.getLogger(RestfulDataController.class);

	/**
	 * A missing or blank filter becomes all, and a leading # is dropped, so #queryMenuTree selects
	 * queryMenuTree. A failed repository lookup gives code 60001 with the exception text.
	 */
	@RequestMapping(value = "/**/list", produces = "application/json")
	public Object doQuery(HttpServletRequest request)
            throws IOException {
		Map paramMap = ExRequestUtils.buildParametersMap(request);
		String filter = (String) paramMap.get("filter");
		if (filter == null || filter.length() == 0) {
			filter = "all";
		}
		if (filter.startsWith("#")) {
			filter = filter.substring(1);
		}
		log.debug("--" + filter + ":" + paramMap);
		Map resultMap = null;
		try {
			DataRepository bizRepository = getRepositoryByName(request, "list");
			resultMap = ExControllerUtils.getDataList(bizRepository, filter, paramMap);
		} catch (OperationException oex) {
			log.error(oex.getMessage());
			resultMap = ExStringUtils.buildResultMessage(60001, oex.getMessage());
		}
		return resultMap;
	}

	@RequestMapping(value = "/**/delete", produces = "application/json")
	public Object doDeleteAction(HttpServletRequest request)
            throws IOException {
		return this.routeAction(request, "delete");
	}

	@RequestMapping(value = "/**/save", produces = "application/json")
	public Object doSaveAction(HttpServletRequest request)
            throws IOException {
		Map resultMap;
		try {
			resultMap = (Map)this.routeAction(request, "save");
			return resultMap;
		} catch (OperationException ex) {
			resultMap = new HashMap();
			resultMap.put("resultCode", ex.getErrorCode());
			resultMap.put("resultMsg", ex.getMessage());
			return resultMap;
		}
	}

	@RequestMapping(value = "/**/get", produces = "application/json")
	public Object doGetAction(HttpServletRequest request)
            throws IOException {
		return this.routeAction(request, "get");
	}

	@RequestMapping(value = "/**/command", produces = "application/json")
	public Object doCmdAction(HttpServletRequest request)
            throws IOException {
		return this.routeAction(request, "command");
	}

	/**
	 * The row id is read from the parameter named by the repository's primary key column, so a
	 * menu repository keyed by menuId expects menuId. Any OperationException, including an unknown
	 * repository, becomes resultCode -1.
	 */
	protected Object routeAction(HttpServletRequest request, String action) throws IOException {
		try {
			Map paramMap = ExRequestUtils.buildParametersMap(request);
			DataRepository bizRepository = getRepositoryByName(request, action);
			String rowId = (String) paramMap.get(bizRepository.getMasterTablePK());
			Map map = performAction(bizRepository, paramMap, action, rowId);
			return map;
		} catch (OperationException ope) {
			return ExStringUtils.buildResultMessage(-1, ope.getMessage());
		}
	}

	/**
	 * Returns the text between the prefix and the last /action. For /app/api/rest/sys/menu/list
	 * with action list, beginIndex is 4+10=14 and endIndex is 22, giving sys/menu. Returns null
	 * for a null URI or when nothing lies between the two.
	 */
	protected String getDataObjectURI(String requestURI, String action) {
		String dataObject = null;
		if (requestURI != null) {
			int beginIndex = requestURI.indexOf(this.prefix) + this.prefix.length();
			int endIndex = requestURI.lastIndexOf("/" + action);
			if (endIndex > beginIndex) {
				dataObject = requestURI.substring(beginIndex, endIndex);
			}
		}
		return dataObject;
	}

	protected Map performAction(DataRepository bizRepository, Map paramMap, String action, String oId) {
		Map rowData = null;
		Map resultMap = new HashMap();

		if ("command".equalsIgnoreCase(action)) {
			// The row id, not the action, is the first argument here; the repository reads the
			// command from the parameters, as SysMenuRepository does with its command entry.
			String resultMsg = bizRepository.doAction(oId, paramMap);
			resultMap.put("resultCode", 0);
			resultMap.put("resultMsg", resultMsg);
			return resultMap;
		}

		if ("get".equalsIgnoreCase(action)) {
			rowData = bizRepository.doLoad(oId);
			bizRepository.clearRowMetaData(rowData);
			resultMap.put("rowData", rowData);
			resultMap.put("resultCode", 0);
			resultMap.put("resultMsg", "OK");

			return resultMap;
		}
		if ("delete".equalsIgnoreCase(action)) {
			int result = bizRepository.doDelete(oId);
			resultMap.put("action", "delete");
			// Only exactly one deleted row counts as success; zero rows, as for an unknown id,
			// yields -1.
			if (result == 1) {
				resultMap.put("resultCode", 0);
				resultMap.put("resultMsg", "deleted");
			} else {
				resultMap.put("resultCode", -1);
				resultMap.put("resultMsg", "something error");
			}
			return resultMap;
		}
		if (("save".equalsIgnoreCase(action)) || ("update".equalsIgnoreCase(action))) {
			boolean isNew = true;
			// A blank key means insert a new row; otherwise the stored row is loaded and overlaid
			// with the request values.
			if (ExStringUtils.isNotBlank(oId)) {
				rowData = bizRepository.doLoad(oId);
				isNew = false;
			} else {
				rowData = bizRepository.createNewRow();
				isNew = true;
			}

			String tablePK = bizRepository.getMasterTablePK();

			// The key is removed so request values cannot overwrite it; its value comes from oId
			// for updates and from doInsert for inserts.
			paramMap.remove(tablePK);
			rowData.putAll(paramMap);
			long result = -1L;
			Serializable rowId = null;
			if (isNew) {
				rowId = bizRepository.doInsert(rowData);
				if (rowId != null) {
					rowData.put(tablePK, rowId);
					resultMap.put("resultMsg", "添加操作成功");
					resultMap.put("resultCode", 0);
					resultMap.put("action", "insert");
					resultMap.put(tablePK, rowData.get(tablePK));
					resultMap.put("ROW", rowData);
					result = 1L;
				} else {
					resultMap.put("resultMsg", "操作失败");
					resultMap.put("resultCode", -1);
					result = -1L;
				}
			} else {
				// A negative count here turns the success reply into code 1000 below.
				result = bizRepository.doUpdate(oId, rowData);
				resultMap.put("resultMsg", "修改操作成功");
				resultMap.put("resultCode", 0);
				resultMap.put("action", "update");
				resultMap.put(tablePK, oId);
				resultMap.put("ROW", rowData);
			}
			// ROW refers to this same map, so the reply carries the row with its metadata cleared.
			bizRepository.clearRowMetaData(rowData);
			if (result < 0L) {
				resultMap.put("resultMsg", "操作失败");
				resultMap.put("resultCode", 1000);
			}
			return resultMap;
		}

		// 按照命名指令进行操作
		try {
			// Any other action is passed as a named command, and the reply text is parsed as JSON
			// whose resultCode and resultMsg are copied out.
			DataObject dataMap = new DataObject();
			dataMap.putAll(paramMap);
			String result = bizRepository.doAction(action, dataMap);
			JSONObject jsonResult = JSON.parseObject(result);
			int resultCode = ExBeanUtils.getIntValue(jsonResult.get("resultCode"));
			resultMap.put("resultMsg", jsonResult.getString("resultMsg"));
			resultMap.put("resultCode", resultCode);
		} catch (OperationException ex) {
			resultMap.put("resultMsg", action + "的操作指令未定义");
			resultMap.put("resultCode", -1);
		}
		return resultMap;
	}

	/**
	 * A name with a slash after its first character, like sys/menu, is built from a class; a plain
	 * name like sysMenu is fetched as the bean sysMenuRepository. The login id, when present,
	 * becomes the caller. A null result raises OperationException.
	 */
	protected DataRepository getRepositoryByName(HttpServletRequest request, String action) {
		String dataObjectURI = getDataObjectURI(request.getRequestURI(), action);
		if (dataObjectURI == null) {
			throw new OperationException("The requestURI is wrong.");
		}
		String loginUserId = ExRequestUtils.getLoginId(request);
		this.log.debug("输入参数：" + dataObjectURI + ", loginUserId =" + loginUserId);

		DataRepository bizRepository = null;

		if (dataObjectURI.indexOf("/") > 0) {
			bizRepository = createDataRepositoryFromClass(dataObjectURI);
		} else {
			ApplicationContext appContext = WebApplicationContextUtils.getRequiredWebApplicationContext(
					request.getServletContext());
			bizRepository = (DataRepository) appContext.getBean(dataObjectURI + "Repository");
		}

		if (bizRepository != null) {
			if (loginUserId != null) {
				bizRepository.setCaller(loginUserId);
			}
			return bizRepository;
		}
		throw new OperationException("未找到合适的数据对象");
	}

	/**
	 * For sys/menu, the config key DataRepository.sys gives the package, and
	 * package.MenuRepository is created with its no-argument constructor. Failures are logged and
	 * give null.
	 */
	private DataRepository createDataRepositoryFromClass(String dataObjectURI) {
		int splitIndex = dataObjectURI.indexOf("/");
		String prefix = dataObjectURI.substring(0, splitIndex);
		String name = dataObjectURI.substring(splitIndex + 1) + "Repository";
		try {
			prefix = GlobalConfig.getConfigValue("DataRepository." + prefix);
			Class repositoryClass = Class.forName(prefix + "." + ExStringUtils.firstCharToUpper(name));
			DataRepository bizRepository = (DataRepository) repositoryClass.newInstance();
			return bizRepository;
		} catch (Exception ex) {
			this.log.error("{}", ex);
		}
		return null;
	}
}
