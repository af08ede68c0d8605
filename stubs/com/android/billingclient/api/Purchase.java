// Stand-in for the Google Play Billing Library (not served here): answers unpaid; only a test's
// own BillingClient.setPurchasesForTest call can put a purchase in.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase described by its JSON: "productId", optional "purchaseState" (0 or missing = purchased),
 * "purchaseToken" and "acknowledged".
 */
public final class Purchase {
    private final JSONObject json;
    /** Set by BillingClient.acknowledgePurchase. */
    boolean acknowledged;

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public Purchase(String originalJson, String signature) throws JSONException {
        json = new JSONObject(originalJson);
        acknowledged = json.optBoolean("acknowledged", false);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        if (json.has("productId")) products.add(json.optString("productId"));
        return products;
    }

    /** PURCHASED, or 0 (unspecified) when the JSON gives another state. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 0) == 0 ? PurchaseState.PURCHASED : 0;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", "");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
