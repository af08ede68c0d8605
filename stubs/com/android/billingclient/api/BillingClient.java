// Stand-in for the Google Play Billing Library (not served here): answers unpaid; only a test's
// own BillingClient.setPurchasesForTest call can put a purchase in.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Connects at once; offers no product; reports only the purchases a test put in. */
public final class BillingClient {
    private static volatile List<Purchase> testPurchases = Collections.emptyList();

    private boolean ready;

    private BillingClient() {
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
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

    public static final class Builder {
        private Builder() {
        }

        /** No purchase flow exists here, so the listener is never called. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
