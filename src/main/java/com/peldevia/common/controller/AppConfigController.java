/*
 * Serves the /api endpoints that return application settings, menu and organization trees and
 * drop-down value lists as JSON, and that change log levels at runtime or clear a named cache.
 * Tree and value-list handlers read request parameters through ExRequestUtils, pass the caller's
 * login id to the shared AppConfigService before each lookup, and serialize the service result
 * with fastjson. The value-list handlers write JSON straight to the response writer, while the
 * others return a Map. Log-level changes act on the live Log4j 2 configuration.
 */
package com.peldevia.common.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldevia.common.service.AppConfigService;
import com.peldevia.common.utils.ExControllerUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.utils.ExCacheUtils;
import org.caltadex.common.utils.ExRequestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/api")
public class AppConfigController {
    protected final Logger log = LoggerFactory.getLogger(AppConfigController.class);

    private static final String ATTR_LOGIN_ID = "UserLoginId";//当前登录的用户登录号属性名称

    @Autowired
    private AppConfigService appService;

    /**
     * 获取程序相关的配置信息
     */
    @RequestMapping(value = "/index", produces = "application/json")
    public Object getIndexConfig(HttpServletRequest request) throws IOException {
        ExRequestUtils.buildParametersMap(request);
        // When checkLoginUser returns a non-null map, that map becomes the whole response with
        // requestUrl added, so the app settings below are returned only when the check yields
        // null.
        Map resultMap = ExControllerUtils.checkLoginUser(request);
        if (resultMap != null) {
            resultMap.put("requestUrl", request.getRequestURL());
            log.debug("{}", resultMap);
            return resultMap;
        }
        resultMap = new HashMap();
        resultMap.put("appName", GlobalConfig.getAppName());
        resultMap.put("appTitle", GlobalConfig.getAppTitle());
        resultMap.put("appVer", GlobalConfig.getAppVer());

        resultMap.put("companyName", GlobalConfig.getCompanyName());
        String corpId = GlobalConfig.getConfigValue("weixin.corpId");
        resultMap.put("wxCorpId", corpId);
        return resultMap;
    }

    /**
     * 获取系统的菜单TREE
     */
    @RequestMapping(value = "/data/admin/menu/tree", produces = "application/json")
    public Object getMenuTree(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map paramMap = ExRequestUtils.buildParametersMap(request);
        String treeName = (String) paramMap.get("treeName");
        String parentId = (String) paramMap.get("parentId");
        // The login id is set on the service before the tree query that follows; the same service
        // instance is used by every handler here, so each handler sets it again before its own
        // call.
        appService.setLoginUserId(ExRequestUtils.getLoginId(request));
        Map resultMap = new HashMap();
        // The cast requires the tree to convert to a JSON object, such as a bean or map; a result
        // that converts to a JSONArray would fail with ClassCastException.
        JSONObject menuJson = (JSONObject) JSON.toJSON(appService.getMenuTree(treeName, parentId));
        resultMap.put("menu", menuJson);
        resultMap.put("companyName", GlobalConfig.getCompanyName());
        resultMap.put("appTitle", GlobalConfig.getAppTitle());
        return resultMap;
    }

    /**
     * 获取组织TREE
     */
    @RequestMapping(value = "/data/admin/organization/tree", produces = "application/json")
    public Object getOrganizationTree(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map paramMap = ExRequestUtils.buildParametersMap(request);
        String treeName = (String) paramMap.get("treeName");
        String parentId = (String) paramMap.get("parentId");
        appService.setLoginUserId(ExRequestUtils.getLoginId(request));
        Map resultMap = new HashMap();
        // There is no cast here, so the organization tree may convert to either an object or an
        // array.
        resultMap.put("organization", JSON.toJSON(appService.getOrganizationTree(treeName, parentId)));
        return resultMap;
    }


    /**
     * 获取下拉列表的值
     */
    @RequestMapping(value = "/data/valuelist/{typeName}", produces = "application/json")
    public void getValueList(HttpServletRequest request, HttpServletResponse response, @PathVariable String typeName) throws IOException {
        // Returning void, the handler writes its own body, so content type and encoding are set
        // before the writer is obtained, which makes the writer use UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Map paramMap = ExRequestUtils.buildParametersMap(request);
        String keyName = (String) paramMap.get("keyName");
        // filter is read from the raw request rather than from the built parameter map.
        String filter = request.getParameter("filter");
        appService.setLoginUserId(ExRequestUtils.getLoginId(request));
        // keyName wins over filter: with both given, only the single value for keyName is
        // returned; with neither, the full list for typeName is returned.
        if (keyName != null) {
            out.print(JSON.toJSONString(appService.getValue(typeName, keyName)));
        } else if (filter != null) {
            out.print(JSON.toJSONString(appService.getValueList(typeName, filter)));
        } else {
            out.print(JSON.toJSONString(appService.getValueList(typeName)));
        }
        // Flushed and closed here, since nothing is returned for the framework to write.
        out.flush();
        out.close();
    }

    /**
     * 获取通过 查询表形式获取下拉列表的值
     */
    @RequestMapping(value = "/data/valuelist/table/{typeName}", produces = "application/json")
    public void getValueListByTable(HttpServletRequest request, HttpServletResponse response, @PathVariable String typeName) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        appService.setLoginUserId(ExRequestUtils.getLoginId(request));
        String filter = request.getParameter("filter");
        // Table-backed lists are looked up under a prefixed type name, e.g. typeName area becomes
        // CommonValueList.area, and the filter is applied only when present.
        out.print(JSON.toJSONString(filter == null ? appService.getValueList("CommonValueList." + typeName)
                : appService.getValueList("CommonValueList." + typeName, filter)));
        out.flush();
        out.close();
    }

    /**
     * 在线设置日志配置
     */
    @RequestMapping(value = "/log4j/config", method = RequestMethod.POST, produces = "application/json")
    public Object configLogLevel(HttpServletRequest request) throws IOException {
        Map resultMap = new HashMap();
        String configList = request.getParameter("configList");
        // configList is a JSON array of target=level strings; when no array results, the loop is
        // skipped and an empty map is returned.
        JSONArray jsonArr = JSON.parseArray(configList);
        if (jsonArr != null) {
            for (Object configItem : jsonArr) {
                String configEntry = String.valueOf(configItem);
                // Trace: com.peldevia.api=debug splits at index 16, giving target com.peldevia.api
                // and level debug. An entry without = gives split -1, a null target and the whole
                // entry as level, so it lands in the not-found branch.
                int split = configEntry.indexOf("=");
                String target = split < 0 ? null : configEntry.substring(0, split);
                String level = configEntry.substring(split + 1);

                // The cast to the core LoggerContext requires Log4j 2 core as the backend; its
                // Configuration is the live one that loggers use.
                LoggerContext context = (LoggerContext) LogManager.getContext(false);
                Configuration conf = context.getConfiguration();
                if (target != null && LogManager.getLogger(target) != null) {
                    // getLoggerConfig returns the nearest configured ancestor, so a name mismatch
                    // means target has no config of its own. The new config starts at the
                    // ancestor's level with additivity on. Example: with only the root configured,
                    // target com.peldevia.api gets the root's config back, so a new entry is
                    // added.
                    if (!target.equals(conf.getLoggerConfig(target).getName())) { //没有自己的配置时新建, 不改上级或根配置
                        conf.addLogger(target, new LoggerConfig(target, conf.getLoggerConfig(target).getLevel(), true));
                    }
                    // Only debug, info, warn and error are recognised, case-insensitively; any
                    // other level leaves the level unchanged but still reports success.
                    if ("debug".equalsIgnoreCase(level)) {
                        conf.getLoggerConfig(target).setLevel(Level.DEBUG);
                    } else if ("info".equalsIgnoreCase(level)) {
                        conf.getLoggerConfig(target).setLevel(Level.INFO);
                    } else if ("warn".equalsIgnoreCase(level)) {
                        conf.getLoggerConfig(target).setLevel(Level.WARN);
                    } else if ("error".equalsIgnoreCase(level)) {
                        conf.getLoggerConfig(target).setLevel(Level.ERROR);
                    }
                    // Pushes the changed configuration to loggers that already exist.
                    context.updateLoggers();
                    // respMsg is overwritten for each entry, so the response reflects only the
                    // last entry processed.
                    resultMap.put("respMsg", "日志级别配置成功");
                } else {
                    resultMap.put("respMsg", "target没找到");
                }
            }
        }
        return resultMap;
    }

    /**
     * 清除缓存数据
     */
    @RequestMapping(value = "/clearCache/{cacheName}", produces = "application/json")
    public Object clearCacheData(HttpServletRequest request, @PathVariable String cacheName) throws IOException {
        ExRequestUtils.buildParametersMap(request);
        Map resultMap = new HashMap();
        try {
            // Any exception while clearing yields resultCode 400 and success yields 0, with the
            // cache name echoed in both messages.
            ExCacheUtils.clearAll(cacheName);
            resultMap.put("resultCode", 0);
            resultMap.put("resultMsg", "清除(" + cacheName + ")缓存数据成功。");
        } catch (Exception ex) {
            resultMap.put("resultCode", 400);
            resultMap.put("resultMsg", "清除(" + cacheName + ")缓存数据失败。");
        }
        return resultMap;
    }

}
