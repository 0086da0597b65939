/*
 * String helpers: result maps, blank tests, splitting, lenient int parsing, case and underscore
 * conversion, joining, e-mail and mobile format checks, and random digit or alphanumeric codes
 * drawn from one shared SecureRandom.
 */
package org.caltadex.common.utils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class ExStringUtils {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * Matches exactly 11 digits starting with 1, with no separators or country prefix.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final String INDEX_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new SecureRandom();

	/**
	 * 返回结果信息：resultCode 和 resultMsg
	 */
	public static Map buildResultMessage(int resultCode, String resultMsg) {
		Map resultMap = new HashMap();
		resultMap.put("resultCode", resultCode);
		resultMap.put("resultMsg", resultMsg);
		return resultMap;
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}

	/**
	 * 按分隔符拆分，每段去掉首尾空格，空段保留
	 */
	public static String[] split(String text, String separator) {
		if (text == null) {
			return new String[0];
		}
		// Limit -1 keeps trailing empty pieces and Pattern.quote makes the separator literal, so
		// split("a, ,b,", ",") gives ["a", "", "b", ""].
		String[] pieces = text.split(Pattern.quote(separator), -1);
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = pieces[i].trim();
		}
		return pieces;
	}

	public static int parseInt(String text, int defaultValue) {
		try {
			// Catches both the NullPointerException from null text and NumberFormatException, so
			// either case returns the default; " 42 " parses to 42.
			return Integer.parseInt(text.trim());
		} catch (RuntimeException ex) {
			return defaultValue;
		}
	}

	public static int getIntValue(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		// Any non-Number is parsed from its text, so "7" gives 7, while null or "abc" throws
		// NumberFormatException; a Double of 3.9 truncates to 3.
		return Integer.parseInt(String.valueOf(value).trim());
	}

	public static String firstCharToUpper(String text) {
		if (isBlank(text)) {
			return text;
		}
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/**
	 * user_name -> userName
	 */
	public static String replaceUnderlineAndfirstToUpper(String text) {
		StringBuilder buffer = new StringBuilder();
		boolean upper = false;
		// Each underscore is dropped and makes the next character upper case, so "user_name"
		// becomes "userName", consecutive underscores act as one, and a trailing underscore simply
		// vanishes.
		for (char ch : text.toCharArray()) {
			if (ch == '_') {
				upper = true;
			} else {
				buffer.append(upper ? Character.toUpperCase(ch) : ch);
				upper = false;
			}
		}
		return buffer.toString();
	}

	public static String concat(String[] values) {
		return values == null ? null : String.join(",", values);
	}

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}

	public static boolean isMobile(String text) {
		return text != null && MOBILE.matcher(text).matches();
	}

	/**
	 * n位随机数字
	 */
	public static long genRandNum(int n) {
		// The first digit is 1–9, so the result has exactly n digits, for example 1000–9999 for n
		// = 4. n of 0 or 1 gives a single digit, and n up to 18 fits in a long.
		long value = 1 + random.nextInt(9);
		for (int i = 1; i < n; i++) {
			value = value * 10 + random.nextInt(10);
		}
		return value;
	}

	/**
	 * n位随机字母和数字
	 */
	public static String genIndexCode(int n) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// Each character is drawn uniformly from the 62 letters and digits.
			buffer.append(INDEX_CHARS.charAt(random.nextInt(INDEX_CHARS.length())));
		}
		return buffer.toString();
	}
}
