/*
 * Stand-in for the Facebook login SDK (a sign-in service that can't be had here): the "me" request.
 * It reads the account from the token it is given and answers that account's user id (a number
 * derived from the account, the same for every sign-in of it), plus the account as "name" when
 * asked. Like a network request it runs on a worker thread and answers on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GraphRequest {
    private static final String TAG = "FacebookStandIn";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject me = answerMe();
                final GraphResponse response = me != null ? new GraphResponse(me, null)
                        : new GraphResponse(null, "Invalid OAuth access token");
                Log.i(TAG, "me " + response);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(me, response);
                        }
                    }
                });
            }
        }, "GraphRequest").start();
    }

    /** The "me" object of the token's account, with the fields asked for; null when the token is bad. */
    private JSONObject answerMe() {
        String account = accessToken == null ? null : AccessToken.accountOf(accessToken.getToken());
        if (account == null) {
            return null;
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", userIdOf(account));
            String fields = parameters.getString("fields", "");
            for (String field : fields.split(",")) {
                if ("name".equals(field.trim())) {
                    me.put("name", account);
                }
            }
            return me;
        } catch (JSONException e) {
            return null;
        }
    }

    /** A 16-digit user id that depends only on the account. */
    static String userIdOf(String account) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(account.getBytes(Charset.forName("UTF-8")));
            long value = 0;
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (digest[i] & 0xff);
            }
            long id = 1000000000000000L + (value & Long.MAX_VALUE) % 9000000000000000L;
            return Long.toString(id);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
