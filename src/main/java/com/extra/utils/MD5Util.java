/*
 * Computes MD5 digests of a file's contents or of a string's UTF-8 bytes and returns them as 32
 * lower-case hex characters. Both paths share one digest factory and one hex encoder.
 */
package com.extra.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，结果为小写十六进制字符串
 */
public class MD5Util {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String getFileMD5String(File file) throws IOException {
        MessageDigest digest = newDigest();
        InputStream in = new FileInputStream(file);
        try {
            // The file is read in 64 KiB chunks, so a large file never has to fit in memory. Only
            // the len bytes actually read are fed to the digest.
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return toHex(digest.digest());
    }

    public static String getMD5String(String s) {
        return toHex(newDigest().digest(s.getBytes(Charset.forName("UTF-8"))));
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // The checked exception becomes an unchecked one, so callers need not handle it.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte yields two characters, high nibble first. The shift sign-extends a
            // negative byte, and the & 0xf mask drops those extra bits; for example, byte 0xA5
            // gives 'a' and then '5'.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
