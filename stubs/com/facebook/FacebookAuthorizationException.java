/*
 * Stand-in for the Facebook login SDK (a sign-in service that can't be had here): the error reported
 * when a sign-in can't be authorised, e.g. another account signs in while a token is still current.
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
