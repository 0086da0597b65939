/*
 * A plain mutable record of one system user. It holds a numeric id, login id, password, names, org
 * and node codes, contact details, roles, an active marker and a home URL, each behind a
 * getter/setter pair with no validation.
 */
package com.peldevia.common.model;

/**
 * 系统用户
 */
public class SysUser {
	/**
	 * A primitive int, so a new instance reports 0 until setUserId is called.
	 */
	private int userId;
	private String loginId;
	private String password;
	private String userName;
	private String nickName;
	private String orgCode;
	private String nodeCode;
	private String email;
	private String mobile;
	/**
	 * Roles are kept as one String; nothing in this class splits or parses it.
	 */
	private String roles;
	/**
	 * Kept as a String, not a boolean, and its allowed values are not checked here.
	 */
	private String isActive;
	private String homeUrl;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getNodeCode() {
		return nodeCode;
	}

	public void setNodeCode(String nodeCode) {
		this.nodeCode = nodeCode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	public String getIsActive() {
		return isActive;
	}

	public void setIsActive(String isActive) {
		this.isActive = isActive;
	}

	public String getHomeUrl() {
		return homeUrl;
	}

	public void setHomeUrl(String homeUrl) {
		this.homeUrl = homeUrl;
	}
}
