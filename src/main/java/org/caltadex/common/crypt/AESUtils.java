/*
 * Encrypts and decrypts strings with AES in CBC mode, using Base64 text for the ciphertext. Both
 * directions take the IV from the first 16 bytes of the key, so any key shorter than 16 bytes
 * fails. Encryption uses the cipher's PKCS5 padding. Decryption runs without cipher padding and
 * strips the padding by hand, so input without padding comes back as it is. Every failure is
 * rethrown as OperationException.
 */
package org.caltadex.common.crypt;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.caltadex.common.OperationException;

/**
 * AES加密工具类<br/>
 *
 */
public class AESUtils {

    private static Charset CHARSET = Charset.forName("utf-8");

    /**
     * Largest padding length that decrypt will strip; any larger final byte is taken as data.
     */
    private static int BLOCK_SIZE = 32;

   /**
    * 解密
    * @param aesKey
    * @param text
    * @return
    */
    public static String decrypt(String aesKey, String text) {
        // getBytes() uses the platform default charset, so the key bytes depend on the JVM's
        // encoding.
        return decrypt(aesKey.getBytes(), text);
    }
    
    public static String decrypt(byte[] keyData, String text) {
        try {
            // NoPadding makes doFinal keep the padding bytes, and the loop below removes them.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
            IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(keyData, 0, 16));
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

            byte[] encrypted = Base64.decodeBase64(text);
            byte[] original = cipher.doFinal(encrypted);
            // 去掉PKCS#7补位(1~BLOCK_SIZE个值为补位数的字节), 没有补位的密文原样返回
            int pad = original.length > 0 ? original[original.length - 1] : 0;
            boolean padded = pad > 0 && pad <= BLOCK_SIZE && pad <= original.length;
            // Padding counts only if the last pad bytes all equal pad; for example 32 bytes ending
            // in four 0x04 bytes give back the first 28.
            for (int i = original.length - pad; padded && i < original.length; i++) {
                padded = original[i] == pad;
            }
            return new String(original, 0, padded ? original.length - pad : original.length);

        } catch (Exception e) {
            throw new OperationException("AES解密失败(" + e.getMessage() + ")");
        }
    }

    /**
     * 加密
     * @param aesKey
     * @param textData
     * @return
     */
    public static String encrypt(String aesKey, String textData) {
        return encrypt(aesKey.getBytes(), textData);
    }
    
    public static String encrypt(byte[] keyData, String textData) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
            // Same IV source as decrypt, so text only round-trips when both sides use the same key
            // bytes.
            IvParameterSpec iv = new IvParameterSpec(keyData, 0, 16);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            byte[] encrypted = cipher.doFinal(textData.getBytes());

            // 使用BASE64对加密后的字符串进行编码
            String base64Encrypted = Base64.encodeBase64String(encrypted);

            return base64Encrypted;
        } catch (Exception e) {
            throw new OperationException("AES加密失败(" + e.getMessage() + ")");
        }
    }

}
