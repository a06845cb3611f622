/*
 * Produces MD5 hex digests, used both as hashes and as file names for URLs, and offers two AES
 * modes. ECB mode uses an MD5-derived key and produces Base64 text; CBC mode uses raw key and IV
 * bytes on byte arrays. MD5 errors are logged and turned into an empty string, while AES errors
 * propagate to the caller.
 */
package com.zendalia.ssp.base.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 摘要与 AES 加解密
 */
public final class CodecUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** MD5 小写十六进制 */
    public static String encode(String text) {
        // A null text also throws inside the try and yields an empty string.
        try {
            return digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            Logger.error("md5 error : " + e);
            return "";
        }
    }

    public static String hash(String text) {
        return encode(text);
    }

    public static String digest(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            Logger.error("md5 error : " + e);
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte yields two lowercase digits, high nibble first. Masking with 0xf after the
            // shift removes sign extension, so byte -1 (0xff) gives "ff".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            chars[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /** 下载地址对应的文件名 */
    public static String safeName(String url) {
        return encode(url);
    }

    /** AES/ECB，密钥为 key 的 MD5，结果为 Base64 文本 */
    public static String encrypt(String key, String text) throws Exception {
        // An MD5 digest is always 16 bytes, so the key is AES-128 whatever the length of key.
        SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // Base64.encode 每 76 个字符换行，这里去掉换行
        return Base64.encode(cipher.doFinal(text.getBytes("UTF-8")), "UTF-8").replace("\n", "");
    }

    public static byte[] encrypt(String key, String iv, byte[] data) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public static byte[] decrypt(String key, String iv, byte[] data) throws Exception {
        return aes(Cipher.DECRYPT_MODE, key, iv, data);
    }

    private static byte[] aes(int mode, String key, String iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws to the caller.
        cipher.init(mode, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
        return cipher.doFinal(data);
    }
}
