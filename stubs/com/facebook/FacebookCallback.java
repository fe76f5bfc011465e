/*
 * Stand-in for the Facebook login SDK (a sign-in service that can't be had here): how the result of a
 * sign-in reaches the caller.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
