/*
 * Stand-in for Google Play's in-app billing service (a billing service that can't be had here).
 * It answers the calls of the billing AIDL, version 3, for in-app items. It never takes a payment:
 * its purchase page (BillingPurchasePage) only lets the user cancel, and the items it reports as
 * owned are only the purchases it was handed through addOwnedPurchase. The device's part (handing
 * this binder over for the intent com.android.vending.billing.InAppBillingService.BIND on package
 * com.android.vending) is done by the start harness.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingStandIn extends IInAppBillingService.Stub {
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PAYLOAD = "developerPayload";
    static final String EXTRA_PACKAGE = "packageName";

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    /** Owned purchases: the purchase data JSON and its signature, in the order handed over. */
    private final List<JSONObject> owned = new ArrayList<JSONObject>();
    private final List<String> ownedData = new ArrayList<String>();
    private final List<String> ownedSignatures = new ArrayList<String>();

    public BillingStandIn() {
    }

    /**
     * Hands the service a purchase the account owns and has not consumed: Google Play's purchase
     * data JSON (packageName, productId, purchaseToken, developerPayload ...) and its signature.
     */
    public synchronized void addOwnedPurchase(String purchaseData, String signature) throws JSONException {
        owned.add(new JSONObject(purchaseData));
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    private static boolean supports(int apiVersion, String type) {
        return apiVersion >= 3 && "inapp".equals(type);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supports(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (!supports(apiVersion, type)) return response(BILLING_UNAVAILABLE);
        if (sku == null || sku.length() == 0 || packageName == null) return response(DEVELOPER_ERROR);
        for (JSONObject p : owned) {
            if (packageName.equals(p.optString("packageName")) && sku.equals(p.optString("productId"))) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        Context context = appContext();
        Intent page = new Intent(context, BillingPurchasePage.class);
        page.putExtra(EXTRA_SKU, sku);
        page.putExtra(EXTRA_PAYLOAD, developerPayload);
        page.putExtra(EXTRA_PACKAGE, packageName);
        Bundle b = response(OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), page,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!supports(apiVersion, type)) return response(BILLING_UNAVAILABLE);
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).optString("packageName").equals(packageName)) {
                skus.add(owned.get(i).optString("productId"));
                data.add(ownedData.get(i));
                signatures.add(ownedSignatures.get(i));
            }
        }
        Bundle b = response(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) return BILLING_UNAVAILABLE;
        if (purchaseToken == null || purchaseToken.length() == 0) return DEVELOPER_ERROR;
        for (int i = 0; i < owned.size(); i++) {
            JSONObject p = owned.get(i);
            if (p.optString("packageName").equals(packageName) && purchaseToken.equals(p.optString("purchaseToken"))) {
                owned.remove(i);
                ownedData.remove(i);
                ownedSignatures.remove(i);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    /** The service runs in the app's process: it makes its purchase page's intent with the app's context. */
    private static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
