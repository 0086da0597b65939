/*
 * Base for MVC controllers that turns an HTTP request into a Command and then validates it.
 * buildCommandFromRequest gathers the body or the request parameters into a JSON string and lifts
 * any nested bizdata/bizData object to the top level. It then copies token, nonce, timestamp, app
 * ids, signature, client IP and URI onto the Command, taking token, nonce and time from the
 * parameters when a text/plain body lacks them. validateCommand checks timestamp, signature and
 * token in that order and throws OperationException at the first failure.
 */
package org.caltadex.common.spring.mvc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.Command;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.OperationException;
import org.caltadex.common.utils.ExStringUtils;
import org.caltadex.service.token.TokenServiceFactory;

/*前端和后台的数据格式定义（标准统一的）
 {bizdata={"id":3001},
  token=<TOKEN>,
  signature=<SIGNATURE>,
  timeStamp=2014-08-06 10:02:16,
  nonce=<NONCE>,
  appCode=<APP_CODE>,
  key=<APP_KEY>}
*/
public class BaseController {

    /**
     * getClass() names the logger after the concrete subclass.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * 端上传过来的参数格式：
     * <p/>
     * a=1&b=2
     * <p/>
     * 为底层Command格式:
     * <p/>
     * {id:100,type:'01'}
     * <p/>
     */
    protected Command buildCommandFromRequest(HttpServletRequest request) throws IOException {
        log.debug("debug http get parameters:" + request.getQueryString());

        String extraData = null;
        Command command = new Command();
        log.debug("FORM提交方法:" + request.getMethod());
        log.debug("ContentType():" + request.getContentType());
        if ("post".equalsIgnoreCase(request.getMethod())) {
            // A text/plain body is read raw, and the parameters are kept apart in extraData for
            // fallback values; the container does not parse such a body into parameters.
            if (request.getContentType() != null && request.getContentType().startsWith("text/plain")) {

                log.debug("以IO流方式处理输入参数");

                command.setBizData(IOUtils.toString(request.getInputStream()));
                extraData = getParamertStr(request);
            } else {
                command.setBizData(getParamertStr(request));
            }
            //以key=value方式
            if (ExStringUtils.isBlank(command.getBizData())) {
                command.setBizData(getParamertStr(request));
            }
        } else {
            // 取参数
            command.setBizData(getParamertStr(request));
        }

        //验签的数据也可以放在bizData, 大家按统一的格式约定即可。
        JSONObject jsonParams = JSON.parseObject(command.getBizData());
        // extraData is null except on the text/plain path, and getStringValue returns null for a
        // null object, so the fallbacks below then give null.
        JSONObject extraParams = JSON.parseObject(extraData);
        if (jsonParams != null) {
            String nonce = jsonParams.getString("nonce");
            String appCode = jsonParams.getString("appCode");
            String appId = jsonParams.getString("appId");
            String token = jsonParams.getString("token");
            // Either key name is accepted, and the first one present wins.
            String signature = getStringValue(jsonParams, "signature", "sign");
            String time = getStringValue(jsonParams, "time", "timeStamp");

            // The fields above were read before flattening, so a token or nonce found only inside
            // the nested bizdata is not used.
            if (getStringValue(jsonParams, "bizdata", "bizData") != null) {
                //信任BizData的数据，取出后放进bizData
                refactorBizData(jsonParams);
                command.setBizData(jsonParams.toJSONString());
            }
            //如果包体中没有，则从包头取
            if (token == null) {
                // Only token, nonce and time fall back to the parameters, and time is looked up
                // there only as "time", not "timeStamp".
                token = getStringValue(extraParams, "token");
            }
            if (nonce == null) {
                nonce = getStringValue(extraParams, "nonce");
            }
            if (time == null) {
                time = getStringValue(extraParams, "time");
            }
            command.setAccessToken(token);
            command.setNonce(nonce);
            command.setTimeStamp(time);

            command.setAppCode(appCode);
            command.setAppId(appId);

            command.setFromIP(getUserIP(request));
            command.setSignature(signature);
            command.setPathInfo(request.getRequestURI());
        }
        log.debug("url:" + request.getRequestURI());
        log.debug("debug http post parameters:" + command.getBizData());
        return command;
    }

    /**
     * 取json中对应key的值，第一个key取不到时再取第二个key
     *
     * @param jsonParams
     * @param keyNames
     * @return
     */
    protected String getStringValue(JSONObject jsonParams, String... keyNames) {
        // At most two keys are tried: with ("signature","sign"), {"sign":"x"} yields "x", and any
        // third key is ignored.
        if (jsonParams != null) {
            if (jsonParams.getString(keyNames[0]) != null) {
                return jsonParams.getString(keyNames[0]);
            } else if (keyNames.length > 1 && jsonParams.getString(keyNames[1]) != null) {
                return jsonParams.getString(keyNames[1]);
            }
        }
        return null;
    }

    /**
     * 校验Command信息
     */
    protected void validateCommand(Command command) {

        if (command == null) {
            throw new OperationException("缺少接口输入参数信息)");
        }
        // 时间戳检查
        boolean result = command.checkTimestamp(command.getTimeStamp());

        if (!result) {
            throw new OperationException("请求时间戳超时(10分钟以内的)");
        }
        // 验签
        result = checkDataSign(command, command.getSignature());
        if (!result) {
            throw new OperationException("业务数据验签失败");
        }
        result = checkAccessToken(command.getAccessToken(), command.getFromIP());
        if (!result) {
            throw new OperationException("此TOKEN已失效,请重新获取");
        }
    }

    protected boolean checkAccessToken(String token, String userIP) {
        //由Token服务验证, 未知或已过期的token无效
        JSONObject tokenData = JSON.parseObject(TokenServiceFactory.createTokenService(GlobalConfig.getConfigValue("token.appName"))
                .verifyAccessToken(token, userIP, null));
        // getLongValue returns 0 for a missing expiredTime, so a response without it always fails
        // the millisecond comparison.
        return tokenData != null && tokenData.get("token") != null && tokenData.getLongValue("expiredTime") > System.currentTimeMillis();
    }

    protected boolean checkDataSign(Command command, String signature) {
        return command.checkDataSign(signature);
    }

    protected void refactorBizData(JSONObject jsonParams) {
        // bizData也可以是包体
        String bizData = getStringValue(jsonParams, "bizdata", "bizData");
        if (ExStringUtils.isNotBlank(bizData)) {
            // Nested values overwrite outer ones with the same name, so
            // {"bizdata":"{\"id\":3001}","token":"t"} becomes {"token":"t","id":3001}.
            JSONObject bizDataJson = JSON.parseObject(bizData);
            for (String key : bizDataJson.keySet()) {
                jsonParams.put(key, bizDataJson.get(key));
            }
        }
        // Both wrapper keys are removed even when the nested value was blank.
        jsonParams.remove("bizdata");
        jsonParams.remove("bizData");
    }

    protected String getParamertStr(HttpServletRequest request) {
        JSONObject jsonParams = new JSONObject();

        // 如果有包体，需要把最外层的bizData去掉，把里层直接放在最外层，方便处理
        String bizData = request.getParameter("bizdata");
        // The lowercase name is tried first.
        if (bizData == null) {
            bizData = request.getParameter("bizData");
        }
        if (ExStringUtils.isNotBlank(bizData)) {
            //分支：URL编码过的包体先解码
            if (bizData.startsWith("%7B") && bizData.endsWith("%7D")) {
                try {
                    bizData = URLDecoder.decode(bizData, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                }
            }
            jsonParams = JSON.parseObject(bizData);
        }
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String paramName = names.nextElement();
            // v和bizData以外的请求参数放入结果，同名时覆盖包体中的值
            if (!",v,bizdata,bizData,".contains("," + paramName + ",")) {
                // Parameters overwrite nested values with the same name, and a parameter with
                // several values is joined by ExStringUtils.concat.
                if (request.getParameterValues(paramName).length == 1) {
                    jsonParams.put(paramName, request.getParameter(paramName));
                } else {
                    jsonParams.put(paramName, ExStringUtils.concat(request.getParameterValues(paramName)));
                }
            }
        }
        return jsonParams.toJSONString();
    }

    protected String getUserIP(HttpServletRequest request) {
        if (request.getHeader("x-forwarded-for") == null) { //没有x-forwarded-for时取远端地址
            return request.getRemoteAddr();
        }
        // The header is returned as is, so when proxies append to it the Command gets the whole
        // comma-separated chain.
        return request.getHeader("x-forwarded-for");
    }
}
