/*
 * Runs an in-app purchase through a billing helper and a backend order API. initGooglePay builds
 * the helper with GOOGLE_KEY and starts setup asynchronously. Until the SDK reports payments as
 * initialized, it then queries the inventory and re-sends every owned purchase to the backend. pay
 * queries the inventory for the requested SKU: an owned item is reported to the backend at once,
 * otherwise an order is created and the purchase flow starts with a pipe-joined developer payload.
 * A finished purchase goes to payOrder, which posts it on a worker thread and, only once the
 * backend accepts it, consumes it on the UI thread and tells the listener. Every callback shares
 * mHelper and stops once onDestroy has cleared it.
 */
package com.belvifen.sdk.utility;

import android.app.Activity;
import android.content.Intent;

import com.belvifen.sdk.KiyuSDK;
import com.belvifen.sdk.config.KiyuConfig;
import com.belvifen.sdk.config.KiyuMessageCode;
import com.belvifen.sdk.entity.KiyuApiBaseData;
import com.belvifen.sdk.entity.KiyuGooglePayDAO;
import com.belvifen.sdk.utility.googlepay.KiyuIabHelper;
import com.belvifen.sdk.utility.googlepay.KiyuIabResult;
import com.belvifen.sdk.utility.googlepay.KiyuInventory;
import com.belvifen.sdk.utility.googlepay.KiyuPurchase;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play 內購付款流程
 */
public class GooglePay extends BasePay {

    protected String TAG = "KiyuSDKGooglePay";

    /**
     * Set only by requestGooglePayKey from the reply's "googleKey" field. It is read when
     * initGooglePay builds the helper, so the key request must succeed before initGooglePay for
     * the helper to get the fetched key.
     */
    private String GOOGLE_KEY = "";

    /**
     * Null before initGooglePay and after onDestroy. Every asynchronous callback below tests it
     * and returns, so results that arrive after onDestroy are ignored.
     */
    KiyuIabHelper mHelper;

    private static GooglePay googlePay = null;

    /**
     * Creates the shared instance on the first call and returns it afterwards, so mHelper,
     * GOOGLE_KEY and the listener state are shared by every caller.
     */
    public static GooglePay getInstance() {
        if (googlePay == null) {
            googlePay = new GooglePay();
        }

        return googlePay;
    }

    /**
     * 銷毀使用
     */
    public void onDestroy() {
        // The helper is disposed before the field is nulled. The null is what the pending
        // callbacks test to know they should quit.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    public void initGooglePay(final KiyuSDK kiyuSDK, Activity activity, final String token) {

        init(kiyuSDK, activity, token);

        // Current time in milliseconds followed by the suffix GOOGLE.
        trackId = new Date().getTime() + "GOOGLE";

        mHelper = new KiyuIabHelper(activityContent, GOOGLE_KEY);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(KiyuConfig.isDebug);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new KiyuIabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(KiyuIabResult result) {
                log("開始付款流程" + "Setup finished.");

                // On failure the method only logs. mHelper stays non-null but is not set up, and
                // createOrder later checks that with isLabHelperSetUp before launching a purchase.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    log("Problem setting up in-app billing: " + result + " token=" + token, true);

                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                //是否有初始化過
                if (!kiyuSDK.isInitPay()) {
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    log("開始付款流程" + " Setup successful. Querying inventory." + " token=" + token);
                    // The no-argument listener runs in re-send mode. It ends by calling
                    // initPaySuccess, so later setups skip this query.
                    mHelper.queryInventoryAsync(new KiyuQueryInventoryFinishListener());
                }
            }
        });
    }

    /**
     * 購買商品
     *
     * @param kiyuGooglePayDAO
     */
    public void pay(KiyuGooglePayDAO kiyuGooglePayDAO) {
        // Requires that initGooglePay has run and onDestroy has not, because mHelper is
        // dereferenced directly. The inventory is checked first, so a purchase that was paid but
        // never reported is sent to the backend instead of being bought again.
        log("購買商品" + "buy item= " + kiyuGooglePayDAO.sku + ", money=" + kiyuGooglePayDAO.money + ", uid=" + kiyuGooglePayDAO.userId + ", guid=" + kiyuGooglePayDAO.gameUserId);

        //先檢查是否有商品沒消化
        mHelper.queryInventoryAsync(new KiyuQueryInventoryFinishListener(kiyuGooglePayDAO));
    }

    /**
     * 建立訂單..回傳金流商訂單號碼
     *
     * @param kiyuSDK
     * @param kiyuGooglePayDAO
     */
    public void createOrder(final KiyuSDK kiyuSDK, final KiyuGooglePayDAO kiyuGooglePayDAO) {
        // The order request and the purchase launch run on a new thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // All three conditions must hold before buying. If any fails, the payment activity
                // is closed and RESULT_CREATE_FAILED_CODE is reported, but only when a listener is
                // registered.
                if (requestCreateOrder(kiyuSDK, kiyuGooglePayDAO) && mHelper != null && mHelper.isLabHelperSetUp()) {
                    kiyuGooglePayDAO.order = getLastOrderId();
                    log("建立訂單號為" + ":" + kiyuGooglePayDAO.order);

                    launchPurchaseFlow(kiyuGooglePayDAO);
                } else {
                    if (listener != null) {
                        log("建立訂單號失敗" + " ", true);

                        activityContent.finish();
                        listener.onFail(RESULT_CREATE_FAILED_CODE);
                    }

                }
            }
        }).start();
    }

    public void launchPurchaseFlow(KiyuGooglePayDAO kiyuGooglePayDAO) {

        // Field order here must match the indices in getPurchaseParams. For example, token t,
        // userId 1234, gameUserId g, order O9, money 30, server s1 and role r1 give
        // "t|1234|g|O9|30|s1|r1". A value that contains "|" shifts the fields, so the length check
        // on read-back fails.
        String paramDesc = kiyuGooglePayDAO.token + "|" + kiyuGooglePayDAO.userId + "|" + kiyuGooglePayDAO.gameUserId + "|" + kiyuGooglePayDAO.order + "|" + kiyuGooglePayDAO.money + "|" + kiyuGooglePayDAO.gameServerId + "|" + kiyuGooglePayDAO.gameRoleId;

        log("launchPurchaseFlow= " + paramDesc, true);

        // The request code is userId mod 1000, so "1234" gives 234. userId must parse as an int,
        // or Integer.valueOf throws NumberFormatException. The result returns through
        // handleActivityResult.
        mHelper.launchPurchaseFlow(activityContent, kiyuGooglePayDAO.sku, Integer.valueOf(kiyuGooglePayDAO.userId) % 1000, new KiyuPurchaseFinishedListener(activityContent, kiyuGooglePayDAO), paramDesc);
    }

    /**
     * Returns the named field of a split developer payload.
     */

    private String getPurchaseParams(String[] params, String type) {

        // Indices follow the payload order built in launchPurchaseFlow. An unknown type falls
        // through to "". Indices are not range-checked, so the array should have the seven parts
        // that payOrder and requestPayOrder verify.
        if (type.equals("token")) return params[0]; //token
        if (type.equals("userId")) return params[1]; //userId
        if (type.equals("gameUserId")) return params[2]; //gameUserId
        if (type.equals("order")) return params[3]; //order
        if (type.equals("money")) return params[4]; //money
        if (type.equals("gameServerId")) return params[5]; //gameServerId
        if (type.equals("gameRoleId")) return params[6]; //gameRoleId

        return "";
    }

    /**
     * Count of fields joined in launchPurchaseFlow. Payloads with any other count are rejected.
     */
    private int getPurchaseParamsLength() {
        //token|userId|gameUserId|order|money|gameServerId|gameRoleId
        return 7;
    }

    private String[] splitDeveloperPayload(String developPayload) {

        // The pipe is escaped because String.split takes a regex, and a bare "|" would split
        // between every character. Trailing empty strings are dropped, so a payload ending in an
        // empty gameRoleId yields six parts.
        return developPayload.split("\\|");
    }

    /**
     * 執行付款
     */
    public void payOrder(final KiyuSDK kiyuSDK, KiyuPurchase purchase) {
        // Rebuilds an order from the payload of a purchase found in the inventory, then delegates
        // to the three-argument payOrder. sku and token are not restored. A payload of the wrong
        // length returns silently, and the purchase stays unconsumed.
        KiyuGooglePayDAO kiyuGooglePayDAO = new KiyuGooglePayDAO();

        String developPayload = purchase.getDeveloperPayload();

        log("payOrder - developPayload: " + developPayload);

        String[] purchaseParams = splitDeveloperPayload(developPayload);

        if (purchaseParams.length != getPurchaseParamsLength()) {
            log("payOrder - developPayload" + "錯誤" + developPayload, true);

            return;
        }

        log("payOrder - developPayload" + "成功");
        kiyuGooglePayDAO.userId = getPurchaseParams(purchaseParams, "userId");
        kiyuGooglePayDAO.gameUserId = getPurchaseParams(purchaseParams, "gameUserId");
        kiyuGooglePayDAO.order = getPurchaseParams(purchaseParams, "order");
        kiyuGooglePayDAO.money = getPurchaseParams(purchaseParams, "money");
        kiyuGooglePayDAO.gameServerId = getPurchaseParams(purchaseParams, "gameServerId");
        kiyuGooglePayDAO.gameRoleId = getPurchaseParams(purchaseParams, "gameRoleId");

        showToast(activityContent, "建立訂單時系統忙碌中，請重新請求處理。");

        payOrder(kiyuSDK, kiyuGooglePayDAO, purchase);
    }

    /**
     * The backend is told before the purchase is consumed. If the request fails, the item stays
     * owned and is picked up again by the next re-send inventory query.
     */
    public void payOrder(final KiyuSDK kiyuSDK, final KiyuGooglePayDAO kiyuGooglePayDAO, final KiyuPurchase purchase) {
        log("payOrder 執行付款 " + kiyuGooglePayDAO.order, true);

        //通知後端後再消化商品
        new Thread(new Runnable() {
            @Override
            public void run() {

                // requestPayOrder blocks on the network, which is why it runs on this worker
                // thread.
                if (requestPayOrder(kiyuSDK, kiyuGooglePayDAO, purchase)) {

                    // 回到 UI 執行緒執行
                    activityContent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Have we been disposed of in the meantime? If so, quit.
                            if (mHelper == null) return;
                            // onSuccess fires right after consumption is started, not after it
                            // finishes. KiyuConsumeFinishedListener closes the activity later.
                            mHelper.consumeAsync(purchase, new KiyuConsumeFinishedListener(activityContent));

                            if (listener != null)
                                listener.onSuccess(RESULT_SUCCESS_CODE, kiyuGooglePayDAO);
                        }
                    });

                } else {
                    log("payOrder 執行付款 " + "失敗 ", true);

                    // The failure is reported only when a listener exists. In every case the
                    // purchase is left unconsumed.
                    if (listener != null) {
                        activityContent.finish();
                        listener.onFail(RESULT_PAY_FAILED_CODE);
                    }

                }
            }
        }).start();
    }

    /**
     * Blocks on a network post, so it must be called off the UI thread. GOOGLE_KEY changes only
     * when success is true and the code equals GOOGLE_KEY_SUCCESS. A JSON error returns false and
     * leaves the key unchanged.
     */
    public boolean requestGooglePayKey(KiyuSDK kiyuSDK, String token) {
        KiyuApiBaseData kiyuApiBaseData;
        try {
            JSONObject bodyTmp = kiyuSDK.getRequestBaseData();
            JSONObject jsonData = new JSONObject();

            jsonData.put("token", token);

            bodyTmp.put("data", jsonData);

            kiyuApiBaseData = HttpRequest.getInstance().postJSON(KiyuConfig.CompositionUrl(KiyuConfig.GOOGLE_KEY_API), bodyTmp);

            if (kiyuApiBaseData.success && KiyuMessageCode.GOOGLE_KEY_SUCCESS.equals(kiyuApiBaseData.code)) {
                kiyuSDK.log("requestGooglePayKey 成功:" + kiyuApiBaseData.result);

                JSONObject json = new JSONObject(kiyuApiBaseData.jsonDataString);
                GOOGLE_KEY = json.getString("googleKey");
                log("requestGooglePayKey R:" + GOOGLE_KEY);

                return true;
            } else {
                // 錯誤訊息回覆
                kiyuSDK.log("requestGooglePayKey失敗:" + kiyuApiBaseData.result);

                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();

            kiyuSDK.log("requestGooglePayKey " + "JSON is invalid");
        }

        return false;
    }

    public String getGooglePayKey() {
        return GOOGLE_KEY;
    }

    /**
     * money and order are taken from the purchase's own payload, and the other fields come from
     * the order object. The raw billing JSON and its signature are forwarded as well. Both
     * accepted outcomes return true, so the caller consumes the purchase.
     */
    public boolean requestPayOrder(KiyuSDK kiyuSDK, KiyuGooglePayDAO kiyuGooglePayDAO, KiyuPurchase purchase) {
        KiyuApiBaseData kiyuApiBaseData;
        try {
            String developPayload = purchase.getDeveloperPayload();
            String[] payParams = splitDeveloperPayload(developPayload);

            if (payParams.length != getPurchaseParamsLength()) {
                return false;
            }

            String originalJson = purchase.getOriginalJson(); //billing_data
            String signature = purchase.getSignature(); //billing_signature
            JSONObject bodyTmp = kiyuSDK.getRequestBaseData();
            JSONObject jsonData = new JSONObject();

            // token here is the inherited field, not a payload value.
            jsonData.put("token", token);
            jsonData.put("money", getPurchaseParams(payParams, "money"));
            jsonData.put("gameServerId", kiyuGooglePayDAO.gameServerId);
            jsonData.put("gameRoleId", kiyuGooglePayDAO.gameRoleId);
            jsonData.put("gameUserId", kiyuGooglePayDAO.gameUserId);
            jsonData.put("userId", kiyuGooglePayDAO.userId);
            jsonData.put("orderDesc", kiyuGooglePayDAO.orderDesc);
            jsonData.put("order", getPurchaseParams(payParams, "order"));
            jsonData.put("extra", kiyuGooglePayDAO.extra);
            jsonData.put("subParam_billing_data", originalJson);
            jsonData.put("subParam_billing_signature", signature);

            bodyTmp.put("data", jsonData);

            kiyuApiBaseData = HttpRequest.getInstance().postJSON(KiyuConfig.CompositionUrl(KiyuConfig.PAY_ORDER_API), bodyTmp);

            // condition 1 - API 是否有成功
            if (kiyuApiBaseData.success) {
                // ORDER100: 成功
                if ("ORDER100".equals(kiyuApiBaseData.code)) {
                    // 記錄最後的訂單號
                    setLastOrderId(getPurchaseParams(payParams, "order"));

                    kiyuSDK.log("requestPayOrder 成功:" + kiyuApiBaseData.result);

                    return true;
                }
            } else {
                // ORDER208: 已付款過
                if (KiyuMessageCode.CREATE_ORDER_PAY_SUCCESS.equals(kiyuApiBaseData.code)) {
                    // 記錄最後的訂單號
                    setLastOrderId(getPurchaseParams(payParams, "order"));

                    kiyuSDK.log("requestPayOrder 已付款過:" + kiyuApiBaseData.result);

                    return true;
                }
            }

            // 錯誤訊息回覆
            googlePay.showToast(activityContent, kiyuApiBaseData.message);

            kiyuSDK.log("requestPayOrder 失敗:" + kiyuApiBaseData.result);

            return false;

        } catch (JSONException e) {
            e.printStackTrace();

            kiyuSDK.log("requestPayOrder " + "JSON is invalid");

        }

        return false;
    }

    /**
     * The host activity must forward its onActivityResult here. Returning false once the helper is
     * gone tells the host that the result was not handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return false;

        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    public class KiyuQueryInventoryFinishListener implements KiyuIabHelper.QueryInventoryFinishedListener {
        private KiyuGooglePayDAO kiyuGooglePayDAO;
        private boolean isCreateOrder = false;

        public KiyuQueryInventoryFinishListener() {
            this.isCreateOrder = false;
        }

        public KiyuQueryInventoryFinishListener(KiyuGooglePayDAO kiyuGooglePayDAO) {
            this.kiyuGooglePayDAO = kiyuGooglePayDAO;
            this.isCreateOrder = true;
        }

        public void onQueryInventoryFinished(KiyuIabResult result, KiyuInventory inventory) {
            log("訂單付款 " + isCreateOrder + "-onQueryInventoryFinished");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Only the ordering mode closes the activity and reports the failure. The re-send mode
            // just logs.
            if (result.isFailure()) {
                log("訂單付款 " + isCreateOrder + "-Failed to query inventory: " + result, true);

                if (isCreateOrder && listener != null) {
                    activityContent.finish();
                    listener.onFail(RESULT_CREATE_FAILED_CODE);
                }
                return;
            }

            if (!isCreateOrder) {
                // Each non-null owned purchase is rebuilt from its payload and posted. These
                // purchases are consumed only if the backend accepts them.
                for (KiyuPurchase purchase : inventory.getAllPurchases()) {
                    if (purchase != null) {
                        log("訂單付款 " + "補傳送:" + purchase.toString(), true);

                        payOrder(kiyuSDK, purchase);
                    } else {
                        log("訂單付款" + "purchase is null ");
                    }
                }

            } else {
                // 補付款..這次建單時..可能有付..但沒有發出請求建單號
                // 正常來說這次買的是同一個商品
                KiyuPurchase kiyuPurchase = inventory.getPurchase(kiyuGooglePayDAO.sku);

                if (kiyuPurchase != null) {
                    log("訂單付款 " + "payOrder 補付款" + "buy item= " + kiyuGooglePayDAO.sku + ", money=" + kiyuGooglePayDAO.money + ", uid=" + kiyuGooglePayDAO.userId + ", guid=" + kiyuGooglePayDAO.gameUserId, true);
                    payOrder(kiyuSDK, kiyuGooglePayDAO, kiyuPurchase);
                } else {
                    // 如果沒有的話..往後台流程提出建單號..
                    log("訂單付款 " + "createOrder " + "buy item= " + kiyuGooglePayDAO.sku + ", money=" + kiyuGooglePayDAO.money + ", uid=" + kiyuGooglePayDAO.userId + ", guid=" + kiyuGooglePayDAO.gameUserId);

                    createOrder(kiyuSDK, kiyuGooglePayDAO);
                }
            }

            // Reached only after a successful query, in either mode. It marks payments
            // initialized, so later initGooglePay calls skip the re-send query.
            kiyuSDK.initPaySuccess();
        }
    }

    // Callback for when a purchase is finished
    public class KiyuPurchaseFinishedListener implements KiyuIabHelper.OnIabPurchaseFinishedListener {
        private Activity context;
        private KiyuGooglePayDAO kiyuGooglePayDAO;

        public KiyuPurchaseFinishedListener(Activity context, KiyuGooglePayDAO kiyuGooglePayDAO) {
            this.context = context;
            this.kiyuGooglePayDAO = kiyuGooglePayDAO;
        }

        public void onIabPurchaseFinished(KiyuIabResult result, KiyuPurchase purchase) {
            log("執行購買請求Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                String errorMessage = "";

                // 是否關閉付款頁面
                boolean isFinish = true;

                // Maps the failure code to a toast message. For ITEM_ALREADY_OWNED with a purchase
                // present, the activity stays open and that purchase is posted to the backend.
                // Codes not listed leave the message empty.
                switch (result.mResponse) {
                    case KiyuIabHelper.IABHELPER_USER_CANCELLED:
                    case KiyuIabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
                        errorMessage = KiyuMessageCode.GOOGLE_PAY_CANCEL_MSG;
                        break;
                    case KiyuIabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                        errorMessage = KiyuMessageCode.GOOGLE_INIT_ERROR_MSG;
                        break;
                    case KiyuIabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                        errorMessage = KiyuMessageCode.GOOGLE_ITEM_ERROR_MSG;
                        break;
                    case KiyuIabHelper.BILLING_RESPONSE_RESULT_ERROR:
                        errorMessage = KiyuMessageCode.GOOGLE_PAY_ERROR_MSG;
                        break;
                    case KiyuIabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                        errorMessage = KiyuMessageCode.GOOGLE_PAY_ARLEADY_MSG;
                        //補付款..不會關閉flow
                        if (purchase != null) {
                            isFinish = false;
                            payOrder(kiyuSDK, kiyuGooglePayDAO, purchase);
                        }
                        break;
                    case KiyuIabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                    case KiyuIabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                        errorMessage = KiyuMessageCode.GOOGLE_BUY_NOT_EXIST_MSG;
                    default:
                        break;
                }

                GooglePay.googlePay.showToast(context, errorMessage);
                log("執行購買請求Error purchasing: " + result, true);

                // The activity closes on every failure except the already-owned case that is being
                // reported.
                if (isFinish) {
                    activityContent.finish();
                }

                return;
            }

            // A success result with a null purchase only logs. The activity is not closed and the
            // listener is not called.
            if (purchase != null) {
                log("執行購買請求onIabPurchaseFinished KiyuPurchase successful.");
                // 開始執行付款
                payOrder(kiyuSDK, kiyuGooglePayDAO, purchase);

            } else {
                log("執行購買請求onIabPurchaseFinished KiyuPurchase is null ", true);
            }
        }
    }

    public class KiyuConsumeFinishedListener implements KiyuIabHelper.OnConsumeFinishedListener {

        private Activity context;

        public KiyuConsumeFinishedListener(Activity context) {
            this.context = context;
        }

        /**
         * Logs the order field read from the payload, then closes the activity whether consumption
         * succeeded or failed. If mHelper is already null, it returns early and leaves the
         * activity open.
         */
        public void onConsumeFinished(KiyuPurchase purchase, KiyuIabResult result) {
            log("確認購買成功Consumption finished. KiyuPurchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                if (purchase != null) {
                    String developPayload = purchase.getDeveloperPayload();
                    String[] payParams = splitDeveloperPayload(developPayload);

                    log(getPurchaseParams(payParams, "order") + " : " + "確認購買成功 Consumption successful Consumption successful. Provisioning:" + result);
                }
            } else {
                if (purchase != null) {
                    String developPayload = purchase.getDeveloperPayload();
                    String[] payParams = splitDeveloperPayload(developPayload);

                    log(getPurchaseParams(payParams, "order") + " : " + "確認購買成功 Consumption fail Error while consuming: " + result, true);

                }
            }

            context.finish();
            log("End consumption flow.");
        }
    }

}
