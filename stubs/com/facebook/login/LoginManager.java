/*
 * Stand-in for the Facebook login SDK (a sign-in service that can't be had here): logging in opens
 * this stand-in's own sign-in page (SignInActivity) for result with the Facebook request code; the
 * caller hands that result to its CallbackManager, which brings it here and on to the registered
 * FacebookCallback: success with a new token for the account entered, cancel when the page was
 * left, or an error (no account entered; another account while a token is still current).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final String TAG = "FacebookStandIn";
    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(FacebookSdk.getLoginRequestCode(),
                new CallbackManager.ResultHandler() {
                    @Override
                    public void onResult(int resultCode, Intent data) {
                        finishLogin(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putStringArrayListExtra(SignInActivity.EXTRA_PERMISSIONS,
                new ArrayList<String>(permissions == null ? new ArrayList<String>() : permissions));
        activity.startActivityForResult(intent, FacebookSdk.getLoginRequestCode());
    }

    public void logOut() {
        Log.i(TAG, "logOut " + AccessToken.getCurrentAccessToken());
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.i(TAG, "login cancelled");
            callback.onCancel();
            return;
        }
        String account = data.getStringExtra(SignInActivity.EXTRA_ACCOUNT);
        account = account == null ? "" : account.trim();
        if (account.length() == 0) {
            Log.i(TAG, "login error: no account");
            callback.onError(new FacebookException("No account was entered"));
            return;
        }
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && !account.equals(current.getAccount())) {
            Log.i(TAG, "login error: " + account + " while " + current.getAccount() + " is signed in");
            callback.onError(new FacebookAuthorizationException("User logged in as different Facebook user."));
            return;
        }
        AccessToken token = AccessToken.issue(account);
        AccessToken.setCurrentAccessToken(token);
        Log.i(TAG, "login success " + account);
        callback.onSuccess(new LoginResult(token));
    }
}
