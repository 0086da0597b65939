package org.caltadex.common.license;

/**
 * 远程许可服务（Hessian）接口
 */
public interface LicenseDataAPI {
}
