/*
 * Puts callbacks around Google Play's in-app billing service. startSetup binds the service, and
 * only when the support check passes does it set mService and mSetupDone; every other operation
 * checks isLabHelperSetUp first. A purchase takes two steps: startPurchase records the request
 * code and listener, then the host's onActivityResult must pass the result to
 * handleActivityResult, which turns it into a KiyuPurchase. queryInventoryAsync and consumeAsync
 * run the blocking service calls on their own threads and post results through mMainHandler; the
 * inventory query first waits for setup to end. dispose unbinds the service, after which calls
 * fail with IABHELPER_NOT_SET_UP.
 */
package com.belvifen.sdk.utility.googlepay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Talks to Google Play's in-app billing service (version 3) for one app: binds the service, buys
 * an item through the purchase screen Google Play hands back, lists the owned items and consumes
 * them. Results reach the listeners on the main thread.
 */
public class KiyuIabHelper {
    private static final String TAG = "KiyuIabHelper";
    /**
     * Passed to every service call; setup fails unless the device's service supports this version
     * for in-app items.
     */
    private static final int API_VERSION = 3;
    /**
     * The only item type used, both for buying and for listing owned items.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Google Play's billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // the helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    // bundle keys of the billing service
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * A non-empty value means more pages of owned items are waiting; queryInventory loops until it
     * is absent.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(KiyuIabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(KiyuIabResult result, KiyuInventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(KiyuIabResult result, KiyuPurchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(KiyuPurchase purchase, KiyuIabResult result);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so results posted from worker threads reach the listeners on the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * The three volatile fields are written by the service callbacks and dispose but read by the
     * query and consume worker threads, so changes must be visible across threads.
     */
    private volatile boolean mSetupDone = false;
    private volatile boolean mDisposed = false;
    private volatile IInAppBillingService mService;
    /**
     * Null when binding failed or after dispose, so dispose unbinds only a binding that was
     * actually made.
     */
    private ServiceConnection mServiceConn;
    // open once setup has finished (either way): a query asked for meanwhile waits for it
    private final CountDownLatch mSetupFinished = new CountDownLatch(1);

    /**
     * Holds a single pending purchase: a new startPurchase overwrites both the request code and
     * the listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * base64PublicKey: the app's Google Play key. The purchase's signature is not checked here: it
     * goes to the game server with the purchase data (PAY_ORDER_API).
     */
    public KiyuIabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so binding and unbinding use the same context whichever
        // activity built the helper.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds Google Play's billing service and checks that it supports in-app items (version 3).
     */
    public void startSetup(final OnIabSetupFinishedListener setupListener) {
        logDebug("Starting in-app billing setup.");
        // Every setup outcome passes through this wrapper, which opens the latch first, so a
        // waiting inventory query wakes on failure as well as on success.
        final OnIabSetupFinishedListener listener = new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(KiyuIabResult result) {
                mSetupFinished.countDown();
                setupListener.onIabSetupFinished(result);
            }
        };
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // mSetupDone stays true here, so isLabHelperSetUp can still pass; queryInventory
                // and consume therefore also check their local copy of mService.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If dispose ran before the connection arrived, no result is reported; dispose has
                // already opened the latch.
                if (mDisposed) return;
                IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
                if (billing == null) {
                    listener.onIabSetupFinished(new KiyuIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    int response = billing.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        // The result carries Google Play's own code, for example 3 when billing is
                        // unavailable.
                        listener.onIabSetupFinished(new KiyuIabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new KiyuIabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // The service is stored before mSetupDone is set, so any thread that reads
                // mSetupDone as true also sees the service, by volatile ordering.
                mService = billing;
                mSetupDone = true;
                listener.onIabSetupFinished(new KiyuIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android versions, and limits the binding to Google Play's own service.
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A refused binding is handled the same as a failed one: setup reports billing as
            // unavailable.
            bound = false;
        }
        if (!bound) {
            mServiceConn = null;
            listener.onIabSetupFinished(new KiyuIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean isLabHelperSetUp() {
        return mSetupDone && !mDisposed;
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
        // Opens the latch so that a query still waiting on setup goes on and fails with
        // IABHELPER_NOT_SET_UP instead of blocking forever.
        mSetupFinished.countDown();
    }

    /**
     * Asks Google Play for the purchase screen of the sku and starts it for result with requestCode;
     * the answer comes back through handleActivityResult. Runs on the activity's UI thread.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        // runOnUiThread runs the purchase at once when already on the UI thread; otherwise it
        // posts it.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startPurchase(act, sku, requestCode, listener, extraData);
            }
        });
    }

    private void startPurchase(Activity act, String sku, int requestCode,
                               OnIabPurchaseFinishedListener listener, String extraData) {
        if (!isLabHelperSetUp()) {
            // The listener is told at once with a null purchase; no purchase screen opens.
            listener.onIabPurchaseFinished(new KiyuIabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData travels as the developer payload of the purchase request.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new KiyuIabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before launching the screen, so handleActivityResult can match the result
            // that comes back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // requestCode must differ from the host's own request codes, or handleActivityResult
            // will claim their results too.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later result with the same code is not taken for this failed
            // launch.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new KiyuIabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new KiyuIabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's answer (the activity's onActivityResult). Returns false when the
     * result is not the one of the purchase flow started here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is taken and cleared before any branch, so each started purchase reports at
        // most once.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        // Backing out of the purchase screen maps to -1005 rather than to Google's code 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled");
            listener.onIabPurchaseFinished(new KiyuIabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new KiyuIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        } else if (data == null) {
            listener.onIabPurchaseFinished(new KiyuIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
        } else {
            // A missing RESPONSE_CODE extra counts as OK, through getResponseCode.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new KiyuIabResult(response, "Problem purchasing item."), null);
            } else if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new KiyuIabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
            } else {
                KiyuPurchase purchase;
                try {
                    // The purchase JSON is parsed here; a parse failure reports -1002 with no
                    // purchase.
                    purchase = new KiyuPurchase(ITEM_TYPE_INAPP, purchaseData, signature);
                } catch (JSONException e) {
                    listener.onIabPurchaseFinished(new KiyuIabResult(IABHELPER_BAD_RESPONSE,
                            "Failed to parse purchase data."), null);
                    return true;
                }
                listener.onIabPurchaseFinished(new KiyuIabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        }
        return true;
    }

    /**
     * Lists the in-app items Google Play reports as owned (bought, not consumed yet).
     */
    public KiyuInventory queryInventory() throws KiyuIabException {
        // A local copy, so a disconnect between the check and the calls cannot switch the service
        // to null mid-query.
        IInAppBillingService service = mService;
        if (!isLabHelperSetUp() || service == null) {
            throw new KiyuIabException(IABHELPER_NOT_SET_UP, "Billing is not set up.");
        }
        KiyuInventory inv = new KiyuInventory();
        // Null asks for the first page of owned items.
        String continueToken = null;
        try {
            do {
                Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new KiyuIabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // The item list is only checked for presence; the purchases are built from the
                // data and signature lists.
                if (owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST) == null || dataList == null
                        || signatureList == null) {
                    throw new KiyuIabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() lacks fields.");
                }
                for (int i = 0; i < dataList.size(); ++i) {
                    // Data and signatures are paired by index, so both lists are taken to have the
                    // same length.
                    inv.addPurchase(new KiyuPurchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                }
                // The value is null when absent, which ends the loop.
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            // Service and JSON failures are rethrown as KiyuIabException with the helper's codes,
            // so callers handle a single exception type.
            throw new KiyuIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new KiyuIabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success; a failure replaces it and leaves the inventory null.
                KiyuIabResult result = new KiyuIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                KiyuInventory inv = null;
                try {
                    // Waits with no timeout until setup finishes, either way, or until dispose
                    // runs.
                    mSetupFinished.await();
                    inv = queryInventory();
                } catch (InterruptedException e) {
                    result = new KiyuIabResult(IABHELPER_NOT_SET_UP, "Interrupted while waiting for setup.");
                } catch (KiyuIabException e) {
                    result = e.getResult();
                }
                final KiyuIabResult resultFinal = result;
                final KiyuInventory invFinal = inv;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(resultFinal, invFinal);
                    }
                });
            }
        }, "iab-inventory").start();
    }

    /**
     * Tells Google Play the purchase was delivered, so the item can be bought again.
     */
    public void consume(KiyuPurchase purchase) throws KiyuIabException {
        IInAppBillingService service = mService;
        // Uses the same local-copy check as queryInventory.
        if (!isLabHelperSetUp() || service == null) {
            throw new KiyuIabException(IABHELPER_NOT_SET_UP, "Billing is not set up.");
        }
        String token = purchase.getToken();
        // Without a purchase token Google Play cannot identify the purchase, so the call fails
        // with -1007 before reaching the service.
        if (TextUtils.isEmpty(token)) {
            throw new KiyuIabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            // Only a code of 0 counts as consumed; any other code is thrown with Google's value.
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new KiyuIabException(response, "Error consuming sku " + purchase.getSku());
            }
            logDebug("Successfully consumed sku: " + purchase.getSku());
        } catch (RemoteException e) {
            throw new KiyuIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.", e);
        }
    }

    public void consumeAsync(final KiyuPurchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result on failure; the
                // listener always gets the original purchase back.
                KiyuIabResult result = new KiyuIabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(purchase);
                } catch (KiyuIabException e) {
                    result = e.getResult();
                }
                final KiyuIabResult resultFinal = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, resultFinal);
                    }
                });
            }
        }, "iab-consume").start();
    }

    static String getResponseDesc(int code) {
        // Each result has the form "code:text"; an unlisted code such as 42 gives "42:Unknown".
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            case IABHELPER_NOT_SET_UP: return "-1008:Billing not set up";
            default: return code + ":Unknown";
        }
    }

    // The service sends RESPONSE_CODE as an Integer (older versions as a Long); missing means OK.
    private int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // A null bundle or a missing code counts as OK.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Accepts any Number, so both Integer and Long values become an int.
        if (o instanceof Number) return ((Number) o).intValue();
        // A value that is not a number, such as a String, is reported as -1002.
        return IABHELPER_BAD_RESPONSE;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
