/*
 * A base class for business services: it holds the logged-in user id with accessors, plus a client
 * id and a logger for subclasses.
 */
package com.peldevia.common.service.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务服务基类：当前登录用户及客户ID
 */
public class BaseBizAppService {
	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected String loginUserId;

	protected String clientId;

	public String getLoginUserId() {
		return loginUserId;
	}

	public void setLoginUserId(String loginUserId) {
		this.loginUserId = loginUserId;
	}
}
