/*
 * Encrypts and decrypts text with DES in ECB mode with PKCS5 padding. Ciphertext travels as Base64
 * text and plaintext as UTF-8.
 */
package org.caltadex.common.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES加解密（密文为Base64文本）
 */
public class CryptUtils {

	public static String DefaultKey = "caltadex";

	private static Cipher getCipher(int mode, String key) throws Exception {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec takes the first 8 bytes of the key's UTF-8 form. It throws
		// InvalidKeyException when there are fewer than 8, and ignores any extra bytes.
		cipher.init(mode, keyFactory.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return cipher;
	}

	public static String encryptByDES(String text, String key) throws Exception {
		byte[] data = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeBase64String(data);
	}

	public static String decryptByDES(String text, String key) throws Exception {
		// A wrong key or altered ciphertext usually fails the padding check with
		// BadPaddingException, which propagates to the caller.
		byte[] data = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(text));
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Plain Base64 decoding to UTF-8 text, with no decryption.
	 */
	public static String getFromBASE64(String text) {
		return new String(Base64.decodeBase64(text), StandardCharsets.UTF_8);
	}
}
