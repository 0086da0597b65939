/*
 * Builds Hessian client proxies for remote services. The vehicle-data variant reads the server URL
 * and password from config, DES-encrypts a fixed login id and the password with the configured
 * secret (or CryptUtils.DefaultKey), then calls getRemoteInterface. That method creates the proxy
 * with those credentials and a 3-second connect timeout. Any failure is logged and yields null, so
 * callers must check for null.
 */
package com.peldevia.common.utils;

import com.caucho.hessian.client.HessianProxyFactory;
import com.peldevia.api.VehiclePassDataAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.utils.CryptUtils;

/**
 * 通过Hessian访问远程服务类
 */

public class YgHessianUtils {

    protected static Logger log = LoggerFactory.getLogger(YgHessianUtils.class);

    /**
     * 返回采集的车辆代理
     * @return
     */
    public static VehiclePassDataAPI getRemoteVehiclePassDataAgent() {
        String remoteServerUrl = GlobalConfig.getConfigValue("agent.vehicle.server");
        String password = GlobalConfig.getConfigValue("agent.vehicle.password");
        // Used when the server setting is missing; the server URL must end with "/" because a path is
        // appended to it.
        if( remoteServerUrl == null) remoteServerUrl= "http://localhost:8080/";
        return getRemoteVehiclePassDataAgent(remoteServerUrl, password);
    }

    public static VehiclePassDataAPI getRemoteVehiclePassDataAgent(String remoteServerUrl, String password) {
        try{
            String remoteUrl = remoteServerUrl+"VehPassData/agent";
            String loginId = "VehiclePassDataAPI";
            String secretKey = GlobalConfig.getConfigValue("crypt.secret");
            if( secretKey == null) secretKey = CryptUtils.DefaultKey;
            // The login id and the password are both encrypted with the same key before being sent
            // as the Hessian user and password.
            loginId = CryptUtils.encryptByDES(loginId, secretKey);
            password = CryptUtils.encryptByDES(password, secretKey);
            VehiclePassDataAPI remoteObj = (VehiclePassDataAPI)getRemoteInterface(remoteUrl, VehiclePassDataAPI.class, loginId, password);
            return remoteObj;
        } catch(Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    public static Object getRemoteInterface(String remoteUrl, Class remoteAPI, String loginId, String password) {
        try{
            HessianProxyFactory factory = new HessianProxyFactory();
            factory.setUser(loginId);
            factory.setPassword(password);
            factory.setConnectTimeout(3000); // 连接超时时间3秒
            Object remoteObj = factory.create(remoteAPI, remoteUrl);
            return remoteObj;
        } catch(Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }


}
