/*
 * Extends the system-user record with two per-login values: an int client id and a boolean
 * multi-login flag.
 */
package com.peldevia.common.model;

/**
 * 登录用户信息
 */
public class LoginUserBean extends SysUser {
	private int clientId;
	private boolean multiLogin;

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public boolean isMultiLogin() {
		return multiLogin;
	}

	public void setMultiLogin(boolean multiLogin) {
		this.multiLogin = multiLogin;
	}
}
