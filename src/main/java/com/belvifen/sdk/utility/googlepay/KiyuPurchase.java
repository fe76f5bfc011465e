/*
 * Wraps one Google Play purchase record. The constructor keeps the raw purchase JSON and its
 * signature unchanged and reads the sku, developer payload and purchase token out of the JSON
 * once, so the getters return stored fields without parsing again. KiyuInventory keys its map by
 * getSku().
 */
package com.belvifen.sdk.utility.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play reports it: the purchase data JSON (INAPP_PURCHASE_DATA)
 * and its signature (INAPP_DATA_SIGNATURE), kept as given.
 */
public class KiyuPurchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mDeveloperPayload;
    String mToken;

    public KiyuPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // JSON that does not parse throws JSONException out of the constructor. A field missing
        // from valid JSON becomes an empty string, because optString returns "" for an absent key.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() {
        return "KiyuPurchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
