/*
 * Base activity for the SDK screens. It keeps the window in immersive fullscreen, swallows the
 * back key by default and registers each instance with the shared kiyuSDK. It also provides the
 * login, register, token-check and verify helpers. Each helper wraps its payload under "data" in
 * the SDK's base request and posts it with HttpRequest.postJSON. It then reports back by sending a
 * Handler message whose what is the caller's success or failure code and whose obj is the server
 * message. Callers such as KiyuAutoLoginActivity run these helpers on a worker thread and handle
 * the outcome in their Handler. The last request and response JSON are static and shared by all
 * subclasses.
 */
package com.belvifen.sdk.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.belvifen.sdk.KiyuSDK;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.entity.KiyuApiBaseData;
import com.belvifen.sdk.utility.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class KiyuBaseActitity extends AppCompatActivity {
    /**
     * onCreate calls addActivity on this static field, so it must be assigned before any subclass
     * activity is created.
     */
    public static KiyuSDK kiyuSDK;
    protected HttpRequest httpRequest;
    //使否開啟底層返回鈕
    protected boolean OPEN_KEYCODE_BACK = false;
    /**
     * Refers to this instance, so anonymous handlers and runnables in subclasses can use it as the
     * Context.
     */
    protected KiyuBaseActitity contentActitity;
    protected boolean isLockRequset = false;
    /**
     * Static, so the value written by one activity is visible to all of them. doRegister and
     * doVerify store their request here, and doLogin stores its response data in lastResponseData.
     */
    protected static JSONObject lastRequestData;
    protected static JSONObject lastResponseData;
    /**
     * Written by each helper's failure branch before the failure message is sent. It is never
     * reset on success, so it keeps the last failure's code.
     */
    private String lastErrorCode = "";
    /**
     * 1 by default. When it is 0, doLogin does not save the user through setUser, but it still
     * records the response JSON and reports success.
     */
    private int openWriteUserLogin = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Immersive sticky mode requires KitKat (API 19), so older devices keep the normal system
        // bars. The flags are applied before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | //hide navigation bar flag
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | //hide navigation bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            final View decorView = getWindow().getDecorView();
            // Whenever the FULLSCREEN bit is cleared, meaning the bars have come back, the same
            // flags are set again to hide them.
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Note that system bars will only be "visible" if none of the
                            // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | //hide navigation bar flag
                                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | //hide navigation bar
                                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                        }
                    });
        }
        super.onCreate(savedInstanceState);
        this.httpRequest = HttpRequest.getInstance();
        this.contentActitity = this;
        this.kiyuSDK.addActivity(this);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can return after a dialog or a task switch, so the fullscreen flags are applied
        // again whenever the window regains focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | //hide navigation bar flag
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | //hide navigation bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true unless openKeyCodeBack has been called.
        // OPEN_KEYCODE_BACK starts false, so back is blocked by default.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.OPEN_KEYCODE_BACK) {
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void closeKeyCodeBack() {
        this.OPEN_KEYCODE_BACK = false;
    }

    protected void openKeyCodeBack() {
        this.OPEN_KEYCODE_BACK = true;
    }

    public static void setLastRequestJsonObject(JSONObject lastRequestData) {
        KiyuBaseActitity.lastRequestData = lastRequestData;
    }

    public static JSONObject getLastRequestJsonObject() {
        return lastRequestData;
    }

    public static void setLastResponseJsonObject(JSONObject lastResponseData) {
        KiyuBaseActitity.lastResponseData = lastResponseData;
    }

    public static JSONObject getLastResponseJsonObject() {
        return lastResponseData;
    }

    /**
     * The handler receives the server's message text as msg.obj, which is the text the auto-login
     * failure branch shows in a toast.
     */
    protected void sendHandlerMessage(Handler handler, int code, String message) {
        Message handlerMessage = new Message();
        handlerMessage.what = code;
        handlerMessage.obj = message;
        handler.sendMessage(handlerMessage);
    }

    protected void setErrorCode(String errorCode) {
        this.lastErrorCode = errorCode;
    }

    protected String getErrorCode() {
        return this.lastErrorCode;
    }

    protected void sendHandlerMessage(Handler handler, int code) {
        Message handlerMessage = new Message();
        handlerMessage.what = code;
        handler.sendMessage(handlerMessage);
    }

    protected void openWriteUserLoginValue() {
        openWriteUserLogin = 1;
    }

    protected void closeWriteUserLoginValue() {
        openWriteUserLogin = 0;
    }

    /**
     * Login counts as successful only when the response has success set and its code equals
     * LOGIN_SUCCESS. A response with success true but another code takes the failure branch. If a
     * JSONException occurs, no handler message is sent and the method returns false.
     */
    protected boolean doLogin(Handler handler, JSONObject loginParmas, int success_code, int fail_cod) {
        try {
            JSONObject params = kiyuSDK.getRequestBaseData();
            params.put("data", loginParmas);
            kiyuSDK.log("登入要求參數:" + params.toString());
            KiyuApiBaseData responseBaseData = httpRequest.postJSON(KiyuConfig.CompositionUrl(KiyuConfig.LOGIN_API), params);
            if (responseBaseData.success && KiyuMessageCode.LOGIN_SUCCESS.equals(responseBaseData.code)) {
                kiyuSDK.log("登入成功:" + responseBaseData.result);
                if (openWriteUserLogin == 1) {
                    // The user is saved through setUser before the response string is parsed on
                    // the next line.
                    kiyuSDK.setUser(responseBaseData.jsonDataString);
                }
                setLastResponseJsonObject(new JSONObject(responseBaseData.jsonDataString));
                sendHandlerMessage(handler, success_code, responseBaseData.message);
                return true;
            } else {
                // The error code is stored before the failure message is posted, so a handler that
                // calls getErrorCode sees this response's code.
                setErrorCode(responseBaseData.code);
                sendHandlerMessage(handler, fail_cod, responseBaseData.message);
                kiyuSDK.log("登入失敗:" + responseBaseData.result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected boolean doRegister(Handler handler, JSONObject loginParmas, int success_code, int fail_cod) {
        try {
            JSONObject params = kiyuSDK.getRequestBaseData();
            params.put("data", loginParmas);
            kiyuSDK.log("註冊要求參數:" + params.toString());
            // The request is recorded before posting, so it is kept even when registration fails.
            setLastRequestJsonObject(params);
            KiyuApiBaseData responseBaseData = httpRequest.postJSON(KiyuConfig.CompositionUrl(KiyuConfig.REGISTER_API), params);
            if (responseBaseData.success && KiyuMessageCode.REGISTER_SUCCESS.equals(responseBaseData.code)) {
                kiyuSDK.log("註冊成功:" + responseBaseData.result);
                // A successful registration passes the response data to setGhost rather than
                // setUser.
                kiyuSDK.setGhost(responseBaseData.jsonDataString);
                sendHandlerMessage(handler, success_code, responseBaseData.message);
                return true;
            } else {
                setErrorCode(responseBaseData.code);
                sendHandlerMessage(handler, fail_cod, responseBaseData.message);
                kiyuSDK.log("註冊失敗:" + responseBaseData.result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends only {"token": token} as the data. On success it always calls setUser, whatever
     * openWriteUserLogin is set to.
     */
    protected boolean doTokenCheck(Handler handler, String token, int success_code, int fail_cod) {
        try {
            JSONObject params = kiyuSDK.getRequestBaseData();
            JSONObject loginParmas = new JSONObject();
            loginParmas.put("token", token);
            params.put("data", loginParmas);
            KiyuApiBaseData responseBaseData = httpRequest.postJSON(KiyuConfig.CompositionUrl(KiyuConfig.TOKEN_API), params);
            if (responseBaseData.success && KiyuMessageCode.TOKEN_SUCCESS.equals(responseBaseData.code)) {
                kiyuSDK.log("檢驗token成功設定使用者:" + responseBaseData.result);
                kiyuSDK.setUser(responseBaseData.jsonDataString);
                sendHandlerMessage(handler, success_code, responseBaseData.message);
                return true;
            } else {
                setErrorCode(responseBaseData.code);
                kiyuSDK.log("檢驗token失敗:" + responseBaseData.result);
                sendHandlerMessage(handler, fail_cod, responseBaseData.message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as doRegister, but success stores neither a user nor the response data; it only
     * posts the success message.
     */
    protected boolean doVerify(Handler handler, JSONObject loginParmas, int success_code, int fail_cod) {
        try {
            JSONObject params = kiyuSDK.getRequestBaseData();
            params.put("data", loginParmas);
            kiyuSDK.log("綁定要求參數:" + params.toString());
            setLastRequestJsonObject(params);
            KiyuApiBaseData responseBaseData = httpRequest.postJSON(KiyuConfig.CompositionUrl(KiyuConfig.VERIFY_API), params);
            if (responseBaseData.success && KiyuMessageCode.VERIFY_SUCCESS.equals(responseBaseData.code)) {
                kiyuSDK.log("綁定成功:" + responseBaseData.result);
                sendHandlerMessage(handler, success_code, responseBaseData.message);
                return true;
            } else {
                setErrorCode(responseBaseData.code);
                sendHandlerMessage(handler, fail_cod, responseBaseData.message);
                kiyuSDK.log("綁定失敗:" + responseBaseData.result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reopens the auto-login page with AUTO_LOGIN_STOP. KiyuAutoLoginActivity then skips the
     * countdown and, on a valid token, ends login with loginCallback(0) instead of opening the
     * ghost login page.
     */
    protected void clearToAutoLogin(){
        kiyuSDK.clearActivity();
        kiyuSDK.showAutoLoginPage(contentActitity, KiyuConfig.AUTO_LOGIN_STOP);
    }
}
