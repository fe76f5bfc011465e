/*
 * Stand-in for the Facebook login SDK (a sign-in service that can't be had here): the token a sign-in
 * gives. The token string carries the account it was given to, so the Graph stand-in
 * (GraphRequest) can answer for that account; each sign-in makes a new token.
 */
package com.facebook;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

public final class AccessToken {
    private static final String PREFIX = "FBT";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static AccessToken currentAccessToken;

    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    /** A new token for the account that signed in. */
    public static AccessToken issue(String account) {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        String token = PREFIX + "." + encode(account.getBytes(UTF8)) + "." + encode(nonce);
        return new AccessToken(token);
    }

    /** The account a token string was given to, or null when it is not a token of this stand-in. */
    static String accountOf(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !PREFIX.equals(parts[0])) {
            return null;
        }
        try {
            String account = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP), UTF8);
            return account.length() == 0 ? null : account;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public String getToken() {
        return token;
    }

    /** The account this token was given to. */
    public String getAccount() {
        return accountOf(token);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    @Override
    public String toString() {
        return "AccessToken{" + token + "}";
    }
}
