/*
 * Returns the MD5 digest of text as 32 lower-case hex characters, using Commons Codec.
 */
package org.caltadex.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要工具类
 */
public class ExDigestUtils {

	public static String md5Hex(String text) {
		return DigestUtils.md5Hex(text);
	}
}
