/*
 * Computes a SHA-1 digest of a string's UTF-8 bytes and renders it as lower-case hex for request
 * signing; if the algorithm or encoding is unavailable it prints the stack trace and returns an
 * empty string.
 */
package com.belvifen.sdk.utility.secure;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 簽章工具
 */
public class RSA {

    /**
     * SHA-1 of the UTF-8 bytes, as 40 lower-case hex digits. HttpRequest signs every request with it.
     */
    public static String SHA1(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(data.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0..255, so %02x always prints
                // exactly two digits; for example, byte -1 prints as ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }
}
