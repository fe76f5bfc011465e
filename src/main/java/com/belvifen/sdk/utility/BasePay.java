/*
 * Holds the caller's activity, SDK handle and user token along with the last order's state, and
 * creates an order on the server. init must run before requestCreateOrder or logging, because
 * showToast uses activityContent and tracked logging uses kiyuSDK. On success, requestCreateOrder
 * stores the returned order id and authCode; on failure it saves the server message as
 * lastErrorMessage and shows it in a toast. When isTrack is set, log also sends the message to the
 * SDK's track call with trackId and the last order id.
 */
package com.belvifen.sdk.utility;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.belvifen.sdk.KiyuSDK;
import com.belvifen.sdk.KiyuSDKListener;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.entity.KiyuApiBaseData;
import com.belvifen.sdk.entity.KiyuGooglePayDAO;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePay {

    protected String token;

    protected Activity activityContent;
    protected KiyuSDK kiyuSDK;
    protected KiyuSDKListener listener;
    public String trackId;
    protected String orderId;
    protected String authCode;
    protected String lastErrorMessage;
    protected String TAG = "";
    protected int RESULT_SUCCESS_CODE = 0;
    protected int RESULT_CREATE_FAILED_CODE = 1;
    protected int RESULT_PAY_FAILED_CODE = 2;

    /**
     * Clears orderId, so getLastOrderId returns an empty string until a new order is created;
     * lastErrorMessage and authCode keep their earlier values.
     */
    public void init(KiyuSDK kiyuSDK, Activity activity, String iToken)
    {
        activityContent =  activity;
        this.kiyuSDK = kiyuSDK;
        token = iToken;

        //--reset
        orderId = "";
    }

    public void setCallBackListener(KiyuSDKListener sdkListener){
        listener = sdkListener;
    }
    public void setActivity(Activity activity)
    {
        activityContent =  activity;
    }

    public void setKiyuSDK(KiyuSDK sdk)
    {
        kiyuSDK = sdk;
    }

    /**
     * 建立一張訂單
     */
    public boolean requestCreateOrder(KiyuSDK sdk, final KiyuGooglePayDAO data) {

        // Only JSONException is caught, whether it comes from building the request or from parsing
        // the reply, and it yields false with lastErrorMessage left empty by the reset below.
        try {
            //重設
            setLastErrorMessage("");

            // The SDK supplies the base request fields, and the purchase fields are nested under
            // the "data" key.
            JSONObject jsonObj = sdk.getRequestBaseData();
            JSONObject jsonData = new JSONObject();

            jsonData.put("token", data.token);
            jsonData.put("money", data.money);
            jsonData.put("gameServerId", data.gameServerId);
            jsonData.put("gameRoleId", data.gameRoleId);
            jsonData.put("sku", data.sku);
            jsonData.put("orderDesc", data.orderDesc);
            jsonObj.put("data", jsonData);

            KiyuApiBaseData resultData = HttpRequest.getInstance().postJSON(KiyuConfig.CompositionUrl(KiyuConfig.CREATE_ORDER_API), jsonObj);
            // Needs both the success flag and the ORDER100 code; a successful response that
            // carries any other code takes the failure branch.
            if(resultData.success && KiyuMessageCode.CREATE_ORDER_SUCCESS.equals(resultData.code)) {
                sdk.log("requestCreateOrder 成功:" + resultData.result);

                // The reply data must contain both order and authCode. If only authCode is
                // missing, orderId has already been updated before getString throws, and the
                // method still returns false.
                JSONObject json = new JSONObject(resultData.jsonDataString);
                setLastOrderId(json.getString("order"));
                authCode = json.getString("authCode");
                return true;
            }
            else {

                setLastErrorMessage(resultData.message);
                // The toast uses activityContent, set by init or setActivity, not the sdk
                // argument.
                showToast(activityContent, resultData.message);
                sdk.log("requestCreateOrder失敗:" + resultData.result);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sdk.log("requestCreateOrder" + " JSON is invalid");
            return false;
        }

    }

    public String getLastOrderId() {
        return orderId;
    }

    public void setLastOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public void setLastErrorMessage(String message) {
        this.lastErrorMessage = message;
    }

    /**
     * Posts the toast through runOnUiThread, so callers may run on a worker thread; the message is
     * also logged without tracking.
     */
    protected void showToast(Activity context,final String msg){
        final Activity thisActivity = context;

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(thisActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });

        log(msg);
    }

    protected void log(String msg) {
        log(msg, false);
    }

    /**
     * Writes to Log.d under TAG only when isDebug is true, but tracked messages are sent whatever
     * that flag is, tagged with token, trackId and the current orderId.
     */
    protected void log(String msg, boolean isTrack)
    {
        if(KiyuConfig.isDebug)
            Log.d(TAG, msg);

        if (isTrack) {
            kiyuSDK.track(token, trackId, getLastOrderId(), msg, null);
        }
    }
}
