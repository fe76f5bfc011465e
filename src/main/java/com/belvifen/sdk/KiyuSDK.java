/*
 * Host games drive the SDK through one instance of this class. initPlatform stores the app's cert
 * and sign, ties the SDK pages to this instance, and replaces message texts with the server's
 * language data. login opens either the auto-login page or the main page; the pages later call
 * loginCallback, which hands the stored user to the login listener. Pages register through
 * addActivity so they can be closed all at once or back to a chosen page. The init listener picks
 * MyCard or Google Play once, and for Google Play, pay waits on the thread started by initPay
 * before opening the purchase page.
 */
package com.belvifen.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belvifen.sdk.activity.KiyuAutoLoginActivity;
import com.belvifen.sdk.activity.KiyuBaseActitity;
import com.belvifen.sdk.activity.KiyuBindAccountActivity;
import com.belvifen.sdk.activity.KiyuBindExistAccountActivity;
import com.belvifen.sdk.activity.KiyuBindPageActivity;
import com.belvifen.sdk.activity.KiyuChangePasswordActivity;
import com.belvifen.sdk.activity.KiyuChangePasswordWebActivity;
import com.belvifen.sdk.activity.KiyuCheckAreementActivity;
import com.belvifen.sdk.activity.KiyuErrorMessageActivity;
import com.belvifen.sdk.activity.KiyuGoogleActivity;
import com.belvifen.sdk.activity.KiyuLoginActivity;
import com.belvifen.sdk.activity.KiyuLoginGhostActivity;
import com.belvifen.sdk.activity.KiyuMainPage;
import com.belvifen.sdk.activity.KiyuMyCardActivity;
import com.belvifen.sdk.activity.KiyuRegisterActivity;
import com.belvifen.sdk.activity.KiyuRegisterEmailActivity;
import com.belvifen.sdk.activity.KiyuRegisterPhoneActivity;
import com.belvifen.sdk.activity.KiyuRuleWebActivity;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.entity.KiyuApiBaseData;
import com.belvifen.sdk.entity.KiyuGooglePayDAO;
import com.belvifen.sdk.entity.KiyuUserDAO;
import com.belvifen.sdk.utility.GooglePay;
import com.belvifen.sdk.utility.HttpRequest;
import com.belvifen.sdk.utility.MyCardPay;
import com.belvifen.sdk.utility.SharedPreferencesManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK entry point (one shared instance): init, login pages, stored user, pay and order log.
 * Every network call runs off the main thread; listeners may be called from that thread.
 */
public class KiyuSDK {

    private static final String TAG = "KiyuSDK";

    /**
     * Created on the first getInstance call; the private constructor keeps this the only instance.
     */
    private static KiyuSDK kiyuSDK;

    public static KiyuSDK getInstance() {
        if (kiyuSDK == null) {
            kiyuSDK = new KiyuSDK();
        }
        return kiyuSDK;
    }

    /**
     * Key under which the pages keep the last entered account name in the temp file.
     */
    public final String tempUserKey = "tempUserName";

    /**
     * Both stay empty until initPlatform runs, so getRequestBaseData called earlier sends empty
     * cert and sign values.
     */
    private String cert = "";
    private String sign = "";

    /**
     * Null until initPlatform, so every user, ghost and temp method below throws
     * NullPointerException if called before init.
     */
    private SharedPreferencesManager sharedPreferencesManager;

    /* 開啟中的SDK頁面 */
    private List<Activity> activityList = new ArrayList<Activity>();

    /* 登入 */
    private KiyuSDKListener loginListener;
    /**
     * Only loginCallback(0) sets this to true, and only logout sets it back to false.
     */
    private boolean isLogin = false;

    /* 付款 */
    private boolean isMyCard = false;
    /**
     * Set only through initPaySuccess and never reset in this class.
     */
    private boolean isInitPay = false;
    /**
     * Kept from pay() until the pay page reads it through getGooglePayOrder; a second pay call
     * replaces it.
     */
    private KiyuGooglePayDAO googlePayOrder;
    /**
     * Read by the pay pages through getListener; like the order, it is replaced by each pay call.
     */
    private KiyuSDKListener payListener;
    /**
     * Thread from the latest Google Play initPay call; while it is null, pay opens the page
     * without waiting.
     */
    private Thread googleInit;

    private KiyuSDK() {
    }

    //<=========================< 初始化 >============================>

    /**
     * Keeps cert and sign for every request, opens the stored data and asks the language API.
     * The listener hears onSuccess or onFail from a worker thread.
     */
    public void initPlatform(Activity activity, String appCert, String appSign, final KiyuSDKListener listener) {
        cert = appCert;
        sign = appSign;
        // 頁面開啟前必須設定
        KiyuBaseActitity.kiyuSDK = this;
        // Passes the application context rather than the activity.
        sharedPreferencesManager = SharedPreferencesManager.getInstance(activity.getApplicationContext());
        // The payment route is decided once, synchronously and before the request thread starts;
        // initPay and pay later branch on this flag.
        isMyCard = listener.initMyCard();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Request body takes the shape {cert, sign, version, data: {}}, since the language
                // API needs no data of its own.
                JSONObject params = getRequestBaseData();
                try {
                    params.put("data", new JSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                KiyuApiBaseData resultData = HttpRequest.getInstance().postJSON(KiyuConfig.CompositionUrl(KiyuConfig.LANGAUGE_API), params);
                if (resultData.success) {
                    log("初始化成功:" + resultData.result);
                    // Messages are replaced before onSuccess, so the host sees the server's texts
                    // as soon as it proceeds.
                    setMessages(resultData.jsonDataString);
                    listener.onSuccess();
                } else {
                    log("初始化失敗:" + resultData.result);
                    // On failure every message keeps its built-in value.
                    listener.onFail();
                }
            }
        }).start();
    }

    /**
     * Each entry of the answer's data whose name is a non-final message of KiyuMessageCode
     * replaces that message.
     */
    private void setMessages(String jsonData) {
        JSONObject messages;
        try {
            messages = new JSONObject(jsonData);
        } catch (JSONException e) {
            // Data that does not parse as a JSON object leaves all messages unchanged.
            return;
        }
        Iterator<String> keys = messages.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // getField finds only public fields, so a key naming a non-public field also ends
                // in NoSuchFieldException and is only logged.
                Field field = KiyuMessageCode.class.getField(key);
                int mod = field.getModifiers();
                // Example: a key naming a public static non-final String field is applied; the
                // same key on a final field or on a non-String field is skipped silently.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == String.class) {
                    // The target is null because the field is static.
                    field.set(null, messages.getString(key));
                }
            } catch (NoSuchFieldException e) {
                log("語系無對應欄位:" + key);
            } catch (Exception e) {
                // Any other failure, such as an access error, is only printed, and the remaining
                // keys are still processed.
                e.printStackTrace();
            }
        }
    }

    /**
     * cert, sign and version; the caller adds "data".
     */
    public JSONObject getRequestBaseData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cert", cert);
            jsonObject.put("sign", sign);
            jsonObject.put("version", KiyuConfig.VERSION_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    //<=========================< 登入 >============================>

    /**
     * A stored token opens the auto-login page with its countdown, otherwise the main page.
     */
    public void login(Activity activity, KiyuSDKListener listener) {
        // Kept so that loginCallback, called later by the pages, can reach the host; a new login
        // replaces the previous listener.
        loginListener = listener;
        KiyuUserDAO user = getUser();
        // A null or empty token sends the player to the main page instead.
        if (!TextUtils.isEmpty(user.token)) {
            showAutoLoginPage(activity, KiyuConfig.AUTO_LOGIN_START);
        } else {
            showMainPage(activity);
        }
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void logout() {
        // Only the stored user is cleared; the ghost id and the temp values survive logout.
        clearUser();
        isLogin = false;
    }

    /**
     * 0 hands the stored user to the login listener; any other code reports a failure.
     */
    public void loginCallback(int code) {
        if (code == 0) {
            isLogin = true;
            // The user is read back from storage, so it is whatever the pages saved before this
            // callback.
            if (loginListener != null) loginListener.loginResult(0, getUser());
        } else {
            if (loginListener != null) loginListener.loginResult(code, null);
        }
    }

    //<=========================< 資料 >============================>

    public KiyuUserDAO getUser() {
        return sharedPreferencesManager.getUser();
    }

    public boolean setUser(String jsonUser) {
        return sharedPreferencesManager.setUser(jsonUser);
    }

    public boolean setUser(KiyuUserDAO user) {
        return sharedPreferencesManager.setUser(user);
    }

    public boolean clearUser() {
        return sharedPreferencesManager.clearUser();
    }

    /**
     * 儲存遊客編號
     */
    public void setGhost(String ghostId) {
        sharedPreferencesManager.setGhostUser(ghostId);
    }

    public String getGhost() {
        return sharedPreferencesManager.getGhostUser();
    }

    public void clearGhostUser() {
        sharedPreferencesManager.clearGhostUser();
    }

    public void setTemp(String key, String value) {
        sharedPreferencesManager.setTemp(key, value);
    }

    public String getTemp(String key) {
        return sharedPreferencesManager.getTemp(key);
    }

    //<=========================< 頁面 >============================>

    public void addActivity(Activity activity) {
        // Pages already closed are dropped first.
        Iterator<Activity> iterator = activityList.iterator();
        while (iterator.hasNext()) {
            // Only pages already finishing are pruned; the list is not checked for duplicates, so
            // adding the same page twice keeps two entries.
            if (iterator.next().isFinishing()) iterator.remove();
        }
        activityList.add(activity);
    }

    /**
     * 關閉所有SDK頁面
     */
    public void clearActivity() {
        for (Activity activity : activityList) {
            // finish is called on every entry, including pages already finishing, and then the
            // list is emptied.
            activity.finish();
        }
        activityList.clear();
    }

    /**
     * Closes the pages opened after the last open page of the given class. When no such page is
     * open, every SDK page closes and that page opens.
     */
    public void doCloseBackActivity(Activity activity, Class<?> backClass) {
        int index = -1;
        // Searching from the newest entry makes the latest open instance of backClass win; pages
        // that are finishing are skipped.
        for (int i = activityList.size() - 1; i >= 0; i--) {
            Activity page = activityList.get(i);
            if (page.getClass() == backClass && !page.isFinishing()) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            // The given activity may itself be in the list and finished here; it still launches
            // backClass.
            clearActivity();
            activity.startActivity(new Intent(activity, backClass));
            return;
        }
        // Example: with the list [Main, Login, Register, Phone] and backClass Login, index is 1,
        // so Phone and then Register are finished and removed, leaving Login on top.
        for (int i = activityList.size() - 1; i > index; i--) {
            // Removing from the end keeps the lower indices valid while the loop runs.
            activityList.remove(i).finish();
        }
    }

    public void showMainPage(Activity activity) {
        activity.startActivity(new Intent(activity, KiyuMainPage.class));
    }

    public void showLoginPage(Activity activity) {
        activity.startActivity(new Intent(activity, KiyuLoginActivity.class));
    }

    public void showRegister(Activity activity) {
        activity.startActivity(new Intent(activity, KiyuRegisterActivity.class));
    }

    /**
     * status: AUTO_LOGIN_START counts down first, AUTO_LOGIN_STOP checks the stored token at once.
     */
    public void showAutoLoginPage(Activity activity, int status) {
        // Token and name are read from storage at the moment the page opens, not when login began.
        KiyuUserDAO user = getUser();
        Intent intent = new Intent(activity, KiyuAutoLoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("token", user.token);
        bundle.putString("userAccountName", user.userAccountName);
        bundle.putInt("status", status);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * 遊客登入頁 (registers a ghost account)
     */
    public void showGhostLoginPage(Activity activity) {
        Intent intent = new Intent(activity, KiyuLoginGhostActivity.class);
        intent.putExtra("isAutoLogin", 0);
        activity.startActivity(intent);
    }

    /**
     * 自動登入的遊客頁: skip returns RESULT_OK to the auto-login page.
     */
    public void showGhostLoginPageByAutoLogin(Activity activity) {
        Intent intent = new Intent(activity, KiyuLoginGhostActivity.class);
        intent.putExtra("isAutoLogin", 1);
        // Started for result with AUTO_LOGIN_WITH_GHOST_REQUEST_CODE so that the auto-login page
        // receives the ghost page's answer in its onActivityResult.
        activity.startActivityForResult(intent, KiyuConfig.AUTO_LOGIN_WITH_GHOST_REQUEST_CODE);
    }

    public void showErrorPage(Activity activity) {
        activity.startActivity(new Intent(activity, KiyuErrorMessageActivity.class));
    }

    public void showBindPage(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, KiyuBindPageActivity.class), requestCode);
    }

    /**
     * target is also the request code; the page's back button acts on it.
     */
    public void showBindAccountPage(Activity activity, int target) {
        Intent intent = new Intent(activity, KiyuBindAccountActivity.class);
        intent.putExtra("target", target);
        activity.startActivityForResult(intent, target);
    }

    public void showBindKiyuPage(Activity activity) {
        activity.startActivity(new Intent(activity, KiyuBindExistAccountActivity.class));
    }

    public void showChangePasswordPage(Activity activity) {
        // Target 0 is the default when no caller context is given.
        showChangePasswordPage(activity, 0);
    }

    /**
     * target 2: opened from the guest bind login page.
     */
    public void showChangePasswordPage(Activity activity, int target) {
        Intent intent = new Intent(activity, KiyuChangePasswordActivity.class);
        intent.putExtra("target", target);
        activity.startActivity(intent);
    }

    public void showChangePasswordWebPage(Activity activity, String url, int status) {
        Intent intent = new Intent(activity, KiyuChangePasswordWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("status", status);
        activity.startActivity(intent);
    }

    public void showCheckAreementPage(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, KiyuCheckAreementActivity.class), requestCode);
    }

    public void showRuleWebPage(Activity activity) {
        activity.startActivity(new Intent(activity, KiyuRuleWebActivity.class));
    }

    public void showRegisterPhone(Activity activity, String userPhone) {
        // Defaults the verify status to VERIFY_REGISTER.
        showRegisterPhone(activity, userPhone, KiyuConfig.VERIFY_REGISTER);
    }

    public void showRegisterPhone(Activity activity, String userPhone, int status) {
        Intent intent = new Intent(activity, KiyuRegisterPhoneActivity.class);
        intent.putExtra("userPhone", userPhone);
        intent.putExtra("status", status);
        activity.startActivity(intent);
    }

    public void showRegisterEmail(Activity activity, String userEmail) {
        showRegisterEmail(activity, userEmail, KiyuConfig.VERIFY_REGISTER);
    }

    public void showRegisterEmail(Activity activity, String userEmail, int status) {
        Intent intent = new Intent(activity, KiyuRegisterEmailActivity.class);
        intent.putExtra("userEmail", userEmail);
        intent.putExtra("status", status);
        activity.startActivity(intent);
    }

    //<=========================< 付款 >============================>

    /**
     * MyCard is ready at once; Google Play first fetches its key off the main thread.
     */
    public void initPay(final Activity activity, final String token) {
        if (isMyCard) {
            // MyCard setup runs on the calling thread, with no worker thread involved.
            MyCardPay.getInstance().initMyCardPay(this, activity, token);
        } else {
            googleInit = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The key request runs on the worker thread. initGooglePay is posted to the UI
                    // thread only after this call returns, so setup always sees the fetched key.
                    GooglePay.getInstance().requestGooglePayKey(KiyuSDK.this, token);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GooglePay.getInstance().initGooglePay(KiyuSDK.this, activity, token);
                        }
                    });
                }
            });
            // Each call replaces googleInit, so pay waits only on the latest setup thread.
            googleInit.start();
        }
    }

    public void initPaySuccess() {
        isInitPay = true;
    }

    public boolean isInitPay() {
        return isInitPay;
    }

    /**
     * The Google Play page pays at once, so it opens after initPay's key request and setup call.
     */
    public void pay(final Activity activity, KiyuGooglePayDAO order, KiyuSDKListener listener) {
        googlePayOrder = order;
        payListener = listener;
        if (isMyCard) {
            activity.startActivity(new Intent(activity, KiyuMyCardActivity.class));
        } else {
            // Captured now, so a later initPay does not change which thread this purchase waits
            // on.
            final Thread init = googleInit;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // join returns only after the worker has posted initGooglePay to the UI
                        // queue. The page start posted below therefore runs after initGooglePay.
                        // With no prior initPay the page opens at once.
                        if (init != null) init.join();
                    } catch (InterruptedException e) {
                        // If interrupted, the page never opens and the pay listener is not told.
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.startActivity(new Intent(activity, KiyuGoogleActivity.class));
                        }
                    });
                }
            }).start();
        }
    }

    public KiyuSDKListener getListener() {
        return payListener;
    }

    public KiyuGooglePayDAO getGooglePayOrder() {
        return googlePayOrder;
    }

    //<=========================< 日誌 >============================>

    public void log(String msg) {
        // Messages are written only while KiyuConfig.isDebug is on.
        if (KiyuConfig.isDebug) Log.d(TAG, msg);
    }

    /**
     * 訂單日誌: posted to PAY_ORDER_LOG_API off the main thread; extra is sent when given.
     */
    public void track(final String token, final String trackId, final String orderId, final String msg, final String extra) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = getRequestBaseData();
                    JSONObject data = new JSONObject();
                    data.put("token", token);
                    data.put("trackId", trackId);
                    data.put("order", orderId);
                    data.put("msg", msg);
                    // A null extra leaves the key out, while an empty string is sent as is.
                    if (extra != null) data.put("extra", extra);
                    params.put("data", data);
                    KiyuApiBaseData resultData = HttpRequest.getInstance().postJSON(KiyuConfig.CompositionUrl(KiyuConfig.PAY_ORDER_LOG_API), params);
                    // The result is only logged; no listener hears about it.
                    log("訂單日誌:" + resultData.result);
                } catch (JSONException e) {
                    // A JSON error here skips the request entirely.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
