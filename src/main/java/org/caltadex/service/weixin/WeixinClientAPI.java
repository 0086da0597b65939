package org.caltadex.service.weixin;

/**
 * 远程微信客户端服务（Hessian）接口
 */
public interface WeixinClientAPI {
}
