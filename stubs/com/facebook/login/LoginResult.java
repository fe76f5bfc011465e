/*
 * Stand-in for the Facebook login SDK (a sign-in service that can't be had here): what a successful
 * sign-in hands the FacebookCallback.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
