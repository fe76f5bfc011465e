/*
 * Runs a MyCard payment in three stages that share state kept by this object and its base class.
 * initMyCardPay stores the SDK context through init, sets a trackId and reports readiness.
 * createOrder asks the game server for an order on a worker thread and, if that works, starts the
 * MyCard payment screen with authCode. payOrder then confirms that order with the server on
 * another worker thread, finishes the activity and reports to the listener. initMyCardPay must
 * come first, because createOrder builds its MyCardSDK from the stored activityContent.
 */
package com.belvifen.sdk.utility;

import android.app.Activity;

import com.belvifen.sdk.KiyuSDK;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.entity.KiyuApiBaseData;
import com.belvifen.sdk.entity.KiyuGooglePayDAO;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;

public class MyCardPay extends BasePay {

    protected String TAG = "KiyuSDKMyCardPay";

    /**
     * Lazily created and shared by every caller in the process, so myCardSDK, trackId and the
     * order state persist between payments.
     */
    private static MyCardPay myCardPay;
    public static MyCardPay getInstance(){
        if(myCardPay==null){
            myCardPay=new MyCardPay();
        }
        return myCardPay;
    }

    /**
     * Replaced on each createOrder call and bound to the activity that init stored.
     */
    private MyCardSDK myCardSDK;
    public void initMyCardPay( final KiyuSDK kiyuSDK, Activity activityContent,String myCardToken){

        //初始化付款方式
        init(kiyuSDK,activityContent,myCardToken);

        // Current epoch milliseconds with a literal suffix, e.g. a time of 1700000000000 ms gives
        // "1700000000000GOOGLE".
        trackId=new Date().getTime()+"GOOGLE";
        // Readiness is reported at once; no network call happens before it.
        kiyuSDK.initPaySuccess();
    }

    public void createOrder(final KiyuSDK kiyuSDK, final KiyuGooglePayDAO kiyuGooglePayDAO){
        // Built on the caller's thread before the worker starts, so the worker only uses an object
        // that already exists.
        myCardSDK = new MyCardSDK(activityContent);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //向遊戲伺服器建立訂單編號
                boolean requestCreateOrderResult=requestCreateOrder(kiyuSDK,kiyuGooglePayDAO);
                if(requestCreateOrderResult){
                    // Copies the order id kept by the base class into the DAO, so payOrder later
                    // posts that same id.
                    kiyuGooglePayDAO.order=getLastOrderId();
                    myCardSDK.StartPayActivityForResult(KiyuConfig.isDev, authCode);
                }else{
                    // On failure the activity is closed and RESULT_CREATE_FAILED_CODE is sent, but
                    // only when a listener is set.
                    if(listener!= null){
                        log("建立訂單號失敗 ",true);
                        activityContent.finish();
                        listener.onFail(RESULT_CREATE_FAILED_CODE);
                    }
                }
            }
        }).start();
    }

    public void payOrder(final KiyuSDK kiyuSDK, final KiyuGooglePayDAO kiyuGooglePayDAO){
        log("payOrder 執行付款 "+kiyuGooglePayDAO.order,true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // requestPayOrder blocks on the network, which is why it runs here and not on the
                // caller's thread.
                boolean payResult = requestPayOrder(kiyuSDK,kiyuGooglePayDAO);
                if(payResult){
                    activityContent.finish();
                    if(listener!= null)
                        listener.onSuccess(RESULT_SUCCESS_CODE,kiyuGooglePayDAO);
                }else{
                    log("payOrder 執行付款 失敗 ",true);
                    if(listener!= null){
                        activityContent.finish();
                        listener.onFail(RESULT_PAY_FAILED_CODE);
                    }
                }
            }
        }).start();
    }

    /**
     * Posts the SDK base data with a "data" object of token and order fields to PAY_ORDER_API. It
     * returns true in two cases: a success flag with code "ORDER100", or a failure flag whose code
     * equals CREATE_ORDER_PAY_SUCCESS, which is logged as already paid. Both cases record the
     * order as the last order id. Any other reply shows the server message as a toast and returns
     * false. A JSONException also returns false, without a toast.
     */
    public boolean requestPayOrder(KiyuSDK kiyuSDK,KiyuGooglePayDAO kiyuGooglePayDAO){
        try {
            JSONObject postData = kiyuSDK.getRequestBaseData();
            JSONObject postBoData = new JSONObject();
            postBoData.put("token",token);
            postBoData.put("money",kiyuGooglePayDAO.money);
            postBoData.put("gameServerId",kiyuGooglePayDAO.gameServerId);
            postBoData.put("gameRoleId",kiyuGooglePayDAO.gameRoleId);
            postBoData.put("gameUserId",kiyuGooglePayDAO.gameUserId);
            postBoData.put("userId",kiyuGooglePayDAO.userId);
            postBoData.put("orderDesc",kiyuGooglePayDAO.orderDesc);
            postBoData.put("order",kiyuGooglePayDAO.order);
            postBoData.put("extra",kiyuGooglePayDAO.extra);

            postData.put("data",postBoData);
            KiyuApiBaseData kiyuApiBaseData=HttpRequest.getInstance().postJSON(KiyuConfig.CompositionUrl(KiyuConfig.PAY_ORDER_API),postData);
            if(kiyuApiBaseData.success){
                if("ORDER100".equals(kiyuApiBaseData.code)){
                    setLastOrderId(kiyuGooglePayDAO.order);
                    kiyuSDK.log("requestPayOrder 成功:"+kiyuApiBaseData.result);
                    return true;
                }
            }else{
                if(KiyuMessageCode.CREATE_ORDER_PAY_SUCCESS.equals(kiyuApiBaseData.code)){
                    setLastOrderId(kiyuGooglePayDAO.order);
                    kiyuSDK.log("requestPayOrder 已付款過:"+kiyuApiBaseData.result);
                    return true;
                }
            }
            showToast(activityContent,kiyuApiBaseData.message);
            kiyuSDK.log("requestPayOrder 失敗:"+kiyuApiBaseData.result);
        } catch (JSONException e) {
            e.printStackTrace();
            kiyuSDK.log("requestPayOrder JSON is invalid");
        }
        return false;
    }
}
