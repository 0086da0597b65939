package org.caltadex.service.dms;

/**
 * 远程DMS服务（Hessian）接口
 */
public interface RemoteDmsAPI {
}
