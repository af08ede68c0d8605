// Stand-in for the Google Play Billing Library (not served here): answers unpaid; only a test's
// own BillingClient.setPurchasesForTest call can put a purchase in.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Connects at once; offers no product; reports only the purchases a test put in. */
public final class BillingClient {
    private static volatile List<Purchase> testPurchases = Collections.emptyList();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the purchases queryPurchasesAsync reports from now on (null = none). */
    public static void setPurchasesForTest(List<Purchase> purchases) {
        testPurchases = purchases == null ? Collections.emptyList() : new ArrayList<>(purchases);
    }

    /** Setup finishes OK at once, on the calling thread. */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""),
                new ArrayList<>(testPurchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE,
                "No product is offered here"), new ArrayList<>());
    }

    /** No product is offered here, so no flow starts: the listener hears why, and nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "No product is offered here");
        listener.onPurchasesUpdated(result, null);
        return result;
    }

    /** Marks the purchase with that token acknowledged; ITEM_NOT_OWNED when there is none. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase p : testPurchases) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) {
                p.acknowledged = true;
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
                return;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase"));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /** Hears the outcome of launchBillingFlow. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
