package com.belvifen.sdk.utility.googlepay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases Google Play reports as owned (bought and not yet consumed), by sku.
 */
public class KiyuInventory {
    Map<String, KiyuPurchase> mPurchaseMap = new LinkedHashMap<String, KiyuPurchase>();

    KiyuInventory() {
    }

    public KiyuPurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<KiyuPurchase> getAllPurchases() {
        return new ArrayList<KiyuPurchase>(mPurchaseMap.values());
    }

    void addPurchase(KiyuPurchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
