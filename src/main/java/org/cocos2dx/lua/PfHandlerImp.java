/*
 * Bridges numbered script commands to the Kiyu login and payment SDK, Helpshift support screens
 * and AppsFlyer event tracking. doSdkReq parses a request and dispatches on mSdkCmd to one handler
 * per command; most handlers start an action and reply through setRet, whose last argument repeats
 * the command number. Init, login and pay finish asynchronously in the inner listener classes,
 * which move to the UI thread with runOnUiThread before replying. The static userInfo, set only by
 * a successful login, feeds payment and feedback, so those commands need a completed login first.
 * The isLogining and isDownloadApk flags carry state into onResume.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.extra.utils.MD5Util;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.belvifen.ptpt.gp.R;
import com.belvifen.sdk.KiyuSDK;
import com.belvifen.sdk.KiyuSDKListener;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.entity.KiyuGooglePayDAO;
import com.belvifen.sdk.entity.KiyuUserDAO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PfHandlerImp extends AsynSdkReq {
    /**
     * Chooses between the two cert, sign and platform_pay sets in init and is what initMyCard
     * returns to the SDK; init assigns it false before reading it.
     */
    public boolean channelValue = false;
    /**
     * Static, so it is shared across instances; written only by loginResult on result 0 with a
     * non-null user, and dereferenced by doSdkPay and doSdkFeedback, which therefore need a prior
     * successful login.
     */
    private static KiyuUserDAO userInfo;
    /**
     * Set by openUrl when the request asks for an APK download; nothing here clears it, so every
     * later onResume shows the update dialog again.
     */
    private boolean isDownloadApk = false;
    /**
     * True from doSdkLogin until loginResult or onResume clears it, letting onResume tell that a
     * login was still outstanding.
     */
    private boolean isLogining = false;

    /**
     * Commands 101 to 103 sit beside the numeric commands handled in doSdkReq and are echoed back
     * as the command number in their setRet replies.
     */
    private static final int SDK_REQ_Feedback = 101;
    private static final int SDK_REQ_OpenURL = 102;
    private static final int SDK_REQ_SetFAQsButton = 103;

    private String downloadApkUrl;
    private String cert;
    private String sign;
    /**
     * Tag sent to the script in the login reply and placed in every pay order's orderDesc.
     */
    private String platform_pay;

    private KiyuSDK kiyuSDK;

    /**
     * Stores the activity, takes the SDK singleton and starts platform init with the chosen cert
     * and sign; the outcome arrives later in KiyuPlatformListener, which sets or clears isSdkInit.
     */
    @Override
    public void init(Activity curActivity) {
        this.curActivity = curActivity;
        KiyuConfig.isDebug = true;
        kiyuSDK = KiyuSDK.getInstance();

        channelValue = false;
        if (channelValue) {
            cert = "YOUR_MYCARD_CERT";
            sign = "YOUR_MYCARD_SIGN";
            platform_pay = "kiyu-mycard";
        } else {
            cert = "YOUR_GP_CERT";
            sign = "YOUR_GP_SIGN";
            platform_pay = "kiyu-gp";
        }

        kiyuSDK.initPlatform(this.curActivity, cert, sign, new KiyuPlatformListener());


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void doSdkReq(JSONObject json) {
        JSONObject jObj = parseReq(json);
        // A null parse result ends the request with no reply at all.
        if (jObj == null) {
            return;
        }

        // A command number with no case here falls through silently and gets no reply.
        switch (mSdkCmd) {
            // Command 32 runs an empty handler and sends no reply.
            case 32://onLoadComplete
                doSdkLoadComplete();
                break;
            case 1:// login
                doSdkLogin(jObj);
                break;
            case 5://extendData
                doSdkExtendData(jObj);
                break;
            case 8:// logout
                doSdkLogout(jObj);
                break;
            case 2:// pay
                doSdkPay(jObj);
                break;
            case 3:// request exit
                doSdkQuit(jObj);
                break;
            case SDK_REQ_Feedback:
                doSdkFeedback(jObj);
                break;
            case SDK_REQ_OpenURL:
                openUrl(jObj);
                break;
            case SDK_REQ_SetFAQsButton:
                setFAQsButton(jObj);
                break;
        }
    }

    /**
     * Runs when the host activity resumes, first settling a login that is still pending, then
     * prompting for the APK download.
     */
    @Override
    protected void onResume() {
        // A login still pending at resume is answered with errno 2 under command 1, so the script
        // gets a login reply even without a callback; if loginResult fires later it sends its own
        // reply as well.
        if (isLogining) {
            isLogining = false;
            JSONObject ret = new JSONObject();
            try {
                ret.put("errno", 2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setRet(1, 2, 0, ret.toString(), 1);
        }
        if (isDownloadApk) {
            // Not cancelable, so the only way out is the button, which reopens downloadApkUrl in
            // the browser.
            AlertDialog.Builder dialog = new AlertDialog.Builder(curActivity);
            dialog.setTitle(R.string.text_tip);
            dialog.setMessage(R.string.text_updateapk);
            dialog.setPositiveButton(R.string.text_go, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    openWeb(downloadApkUrl);
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Opens the FAQ screen with a default config, without the user metadata that doSdkFeedback
     * attaches.
     */
    @Override
    public void setFAQs() {
        ApiConfig config = new ApiConfig.Builder()
                .build();
        Support.showFAQs(curActivity, config);
    }

    /**
     * The flag is set before the SDK call so onResume can spot an unfinished login; the immediate
     * reply with a null payload only acknowledges the request, and the real result (errno 1 or 3)
     * comes from KiyuLoginListener.
     */
    private void doSdkLogin(JSONObject json) {
        isLogining = true;
        kiyuSDK.login(curActivity, new KiyuLoginListener());
        setRet(1, 2, 0, null, 1);
    }

    //注销
    private void doSdkLogout(JSONObject json) {
        // Only a logged-in session is logged out and answered with errno 21 under command 8;
        // otherwise no reply is sent.
        if (kiyuSDK.isLogin()) {
            kiyuSDK.logout();
            JSONObject ret = new JSONObject();
            try {
                ret.put("errno", 21);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            setRet(1, 2, 0, ret.toString(), 8);
        }
    }

    /**
     * Builds the purchase from the stored login (token, userId, gameUserId) plus request fields;
     * optString turns any missing field into an empty string.
     */
    private void doSdkPay(JSONObject json) {
        Log.i("zh_TWpay", "doSdkPay: " + json.toString());
        KiyuGooglePayDAO dao = new KiyuGooglePayDAO();
        dao.token = userInfo.token;
        dao.userId = userInfo.userId;
        dao.gameUserId = userInfo.gameUserId;

        dao.money = json.optString("amount");
        dao.sku = json.optString("itemId");

        dao.gameServerId = json.optString("serverId");
        dao.gameRoleId = json.optString("roleId");

        //orderDesc 传递 orderId 和 platform
        JSONObject orderDesc = new JSONObject();
        try {
            orderDesc.put("orderId", json.optString("orderId"));
            orderDesc.put("platform", platform_pay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dao.orderDesc = orderDesc.toString();

        // When the stored login reports isLogin false, nothing is bought and no reply is sent;
        // otherwise initPay runs with the token before pay, and the immediate null-payload reply
        // is followed later by errno 11 or 13 from KiyuGooglePayListener.
        if (userInfo.isLogin) {
            kiyuSDK.initPay(curActivity, userInfo.token);
            Log.i("zh_TWpay", "doSdkPay: " + userInfo.isLogin);
            kiyuSDK.pay(curActivity, dao, new KiyuGooglePayListener());
            setRet(1, 2, 0, null, 2);
        }
    }

    //反馈
    private void doSdkFeedback(JSONObject json) {
        // Tag layout depends on VIP level: vipLevel 0 (also the default when the field is missing)
        // gives ["ptpt","0",null], while vipLevel 4 gives ["paid user","ptpt","4"].
        String[] tags = new String[3];

        int vipLevel = json.optInt("vipLevel");
        if (vipLevel == 0) {
            tags[0] = "ptpt";
            tags[1] = vipLevel + "";
        } else {
            tags[0] = "paid user";
            tags[1] = "ptpt";
            tags[2] = vipLevel + "";
        }

        // Raw map of custom issue fields; gameUserID comes from userInfo, so this also needs a
        // completed login.
        HashMap customIssueFields = new HashMap<>();
        customIssueFields.put("taginterval", vipLevel + "");
        customIssueFields.put("payallmoney", json.optString("totalCost"));
        customIssueFields.put("rolename", json.optString("roleName"));
        customIssueFields.put("serverid", json.optString("serverId"));
        customIssueFields.put("gameUserID", userInfo.gameUserId);

        Metadata metadata = new Metadata(customIssueFields, tags);
        // build ApiConfig object
        ApiConfig config = new ApiConfig.Builder()
                .setCustomMetadata(metadata)
                .build();
        //create and launch support activity.
        Support.showFAQs(curActivity, config);
        // The reply is sent right after launching the support screen, not when it closes.
        setRet(1, 2, 0, null, SDK_REQ_Feedback);
    }

    //打开网页链接
    private void openUrl(JSONObject json) {
        String url = json.optString("url");
        // A missing downloadApk field reads as false; when true the URL is remembered so onResume
        // keeps offering it.
        boolean downloadApk = json.optBoolean("downloadApk");
        if (downloadApk) {
            //标记下载
            isDownloadApk = true;
            downloadApkUrl = url;
        }
        openWeb(url);
        setRet(1, 2, 0, null, SDK_REQ_OpenURL);
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when no app can open it.
     */
    private void openWeb(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        curActivity.startActivity(intent);
    }


    /**
     * The frame field holds a JSON object encoded as a string; if it fails to parse, jsonObject
     * stays null and is still passed to showFAQsButton. A false or missing status hides the button
     * instead.
     */
    private void setFAQsButton(JSONObject json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json.optString("frame"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.optBoolean("status")) {
            ((AppActivity) AppActivity.currentActivity).showFAQsButton(jsonObject);
        } else {
            ((AppActivity) AppActivity.currentActivity).hideFAQsButton();
        }
        setRet(1, 2, 0, null, SDK_REQ_SetFAQsButton);
    }

    /**
     * Drawable resource used as the FAQ button icon.
     */
    @Override
    public int GetFAQsBtnRes() {
        return R.mipmap.customer_service;
    }

    /**
     * Reports three game events to AppsFlyer: createRole always, upLevel only at exactly level 30
     * (29 or 31 send nothing), and vipLevel only at exactly VIP 3. Any other or missing type (the
     * "" default) tracks nothing, but every call still replies under command 5.
     */
    private void doSdkExtendData(JSONObject json) {
        switch (json.optString("type", "")) {
            case "createRole": {
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_content_type", "无");
                Log.i("zh_TWtj+createRole", json.toString());
                AppsFlyerLib.getInstance().trackEvent(curActivity.getApplication(), "af_createrole", eventValue);
                break;
            }
            case "upLevel": {
                int level = json.optInt("level");
                if (level == 30) {
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_level", level);
                    eventValue.put("af_score", 100);
                    Log.i("zh_TWtj+upLevel", json.toString());
                    AppsFlyerLib.getInstance().trackEvent(curActivity.getApplication(), "af_level_achieved", eventValue);
                }
                break;
            }
            case "vipLevel": {
                int vipLevel = json.optInt("vipLevel");
                Log.i("zh_TWtj+vipLevel", vipLevel + "");
                if (vipLevel == 3) {
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_level", vipLevel);
                    AppsFlyerLib.getInstance().trackEvent(curActivity.getApplication(), "af_vip", eventValue);
                }
                break;
            }
        }
        setRet(1, 2, 0, null, 5);
    }

    private void doSdkLoadComplete() {
    }

    /**
     * Init callbacks: initMyCard hands channelValue to the SDK, onSuccess logs af_open and sets
     * isSdkInit on the UI thread, and onFail clears it and replies with initSdkRetCode through the
     * four-argument setRet.
     */
    private class KiyuPlatformListener extends KiyuSDKListener {

        @Override
        public boolean initMyCard() {
            return channelValue;
        }

        public void onSuccess() {
            super.onSuccess();
            curActivity.runOnUiThread(new Runnable() {
                public void run() {

                    Map<String, Object> eventValue = new HashMap<String, Object>();

                    Log.i("zh_TWtj+af_open", "af_open");
                    AppsFlyerLib.getInstance().trackEvent(curActivity.getApplication(), "af_open", eventValue);

                    isSdkInit = true;
                }
            });
        }

        public void onFail() {
            super.onFail();

            curActivity.runOnUiThread(new Runnable() {
                public void run() {
                    isSdkInit = false;
                    setRet(0, 0, initSdkRetCode, null);
                }
            });
        }
    }

    private class KiyuLoginListener extends KiyuSDKListener {

        @Override
        public void loginResult(int result, final KiyuUserDAO user) {
            isLogining = false;
            if (result == 0) {
                if (user != null) {
                    // Assigned before the Runnable is posted so run() reads the new user.
                    userInfo = user;
                    curActivity.runOnUiThread(new Runnable() {
                        public void run() {

                            JSONObject ret = new JSONObject();

                            String uid = userInfo.gameUserId;
                            String kiyuToken = userInfo.token;
                            String salt = "&";
                            // The script receives an MD5 of the SDK token wrapped in "&": token
                            // "abc" is hashed as "&abc&".
                            String token = MD5Util.getMD5String(salt + kiyuToken + salt);
                            String userName = userInfo.userName;
                            try {
                                ret.put("errno", 1);
                                ret.put("uid", uid);
                                ret.put("token", token);
                                ret.put("userName", userName);

                                ret.put("platform_pay", platform_pay);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The customer user id is set before the af_login event so the event
                            // is tied to this user.
                            AppsFlyerLib.getInstance().setCustomerUserId(user.gameUserId);

                            Map<String, Object> eventValue = new HashMap<String, Object>();
                            eventValue.put("af_content_id", userInfo.gameUserId);
                            Log.i("zh_TWtj+loginResult", userInfo.gameUserId);
                            AppsFlyerLib.getInstance().trackEvent(curActivity.getApplicationContext(), "af_login", eventValue);
                            setRet(1, 2, 0, ret.toString(), 1);
                        }
                    });
                }
            } else {
                curActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("errno", 3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setRet(1, 2, 0, ret.toString(), 1);
                    }
                });
            }
        }
    }

    private class KiyuGooglePayListener extends KiyuSDKListener {

        @Override
        public void onSuccess(int result, final KiyuGooglePayDAO gPayInfo) {
            curActivity.runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("errno", 11);
                        ret.put("sdkOrderId", gPayInfo.order);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_revenue", gPayInfo.money);
                    eventValue.put("af_content_type", "category_a");
                    eventValue.put("af_content_id", gPayInfo.order);
                    eventValue.put("af_currency", "TWD");
                    AppsFlyerLib.getInstance().trackEvent(curActivity.getApplication(), "af_purchase", eventValue);
                    Log.i("zh_TWpayret", "run: " + ret.toString());
                    setRet(1, 2, 0, ret.toString(), 2);
                }
            });
        }

        @Override
        public void onFail(int result) {

            curActivity.runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("errno", 13);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setRet(1, 2, 0, ret.toString(), 2);
                }
            });
        }
    }
}
