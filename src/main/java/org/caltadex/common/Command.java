/*
 * Holds one front-end request's fields and offers two checks on them. checkTimestamp accepts epoch
 * milliseconds or "yyyy-MM-dd HH:mm:ss" text within ten minutes of the server clock. checkDataSign
 * recomputes an MD5 digest over the stored appId, accessToken, nonce and timeStamp and compares it
 * with a supplied signature.
 */
package org.caltadex.common;

import java.text.SimpleDateFormat;

import org.caltadex.common.utils.ExDigestUtils;

/**
 * 前端请求的命令封装
 */
public class Command {
	/**
	 * 10 × 60 × 1000 = 600000 milliseconds.
	 */
	private static final long MAX_TIME_DIFF = 10 * 60 * 1000L;

	private String bizData;
	private String accessToken;
	private String nonce;
	private String timeStamp;
	private String appCode;
	private String appId;
	private String fromIP;
	private String signature;
	private String pathInfo;

	/**
	 * 时间戳（毫秒数或yyyy-MM-dd HH:mm:ss）在当前时间前后10分钟以内
	 */
	public boolean checkTimestamp(String time) {
		if (time == null) {
			return false;
		}
		long millis;
		try {
			// Numeric text is read as epoch milliseconds first. Only when that fails is the date
			// pattern tried, in the JVM's default time zone.
			millis = Long.parseLong(time.trim());
		} catch (NumberFormatException ex) {
			try {
				// SimpleDateFormat is lenient by default, so an out-of-range field such as month
				// 13 rolls over instead of failing.
				millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.trim()).getTime();
			} catch (java.text.ParseException pex) {
				return false;
			}
		}
		// The check works in both directions: a time 9 minutes in the past or future passes, while
		// 11 minutes in either direction fails.
		return Math.abs(System.currentTimeMillis() - millis) <= MAX_TIME_DIFF;
	}

	/**
	 * 签名 = md5(appId + accessToken + nonce + timeStamp)
	 */
	public boolean checkDataSign(String signature) {
		// The check uses the argument, not the stored signature field. Null parts count as empty
		// strings, and the parts are concatenated with no separators.
		String signData = nvl(appId) + nvl(accessToken) + nvl(nonce) + nvl(timeStamp);
		// md5Hex produces lower-case hex and equals is case-sensitive, so an upper-case signature
		// fails, and a null signature returns false.
		return ExDigestUtils.md5Hex(signData).equals(signature);
	}

	private static String nvl(String value) {
		return value == null ? "" : value;
	}

	public String getBizData() {
		return bizData;
	}

	public void setBizData(String bizData) {
		this.bizData = bizData;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getFromIP() {
		return fromIP;
	}

	public void setFromIP(String fromIP) {
		this.fromIP = fromIP;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public void setPathInfo(String pathInfo) {
		this.pathInfo = pathInfo;
	}
}
