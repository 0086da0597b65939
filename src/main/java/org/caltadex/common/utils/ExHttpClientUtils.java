/*
 * Sends HTTP POST requests through HttpURLConnection and returns the response body as UTF-8 text.
 * doPost form-encodes a parameter map, doPostJSON sends a JSON string, and callRESTfulPost wraps
 * I/O errors in OperationException. All of them go through post, which sets timeouts, writes the
 * body and reads the reply.
 */
package org.caltadex.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.caltadex.common.OperationException;

/**
 * HTTP POST工具类，返回响应文本
 */
public class ExHttpClientUtils {

	public static String doPost(String url, Map paramMap) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Object key : paramMap.keySet()) {
			Object value = paramMap.get(key);
			if (body.length() > 0) {
				body.append('&');
			}
			// Keys and values are URL-encoded as UTF-8, and a null value is sent as empty. For
			// example, {a=null, b="x y"} becomes a=&b=x+y, with pair order following the map's
			// iteration order.
			body.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
		}
		return post(url, "application/x-www-form-urlencoded;charset=UTF-8", body.toString());
	}

	public static String doPostJSON(String url, String json) throws IOException {
		return post(url, "application/json;charset=UTF-8", json);
	}

	public static String callRESTfulPost(String url, String json) {
		try {
			return doPostJSON(url, json);
		} catch (IOException ex) {
			throw new OperationException(ex);
		}
	}

	private static String post(String url, String contentType, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Allows 5 seconds to connect and 30 seconds per read; a timeout surfaces as an
		// IOException.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// For status 400 and above the error stream is read instead, so error bodies are returned
		// as text rather than thrown. A null error stream gives an empty string.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		try {
			return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			// Runs after the body has been read, whether or not reading succeeded.
			conn.disconnect();
		}
	}
}
