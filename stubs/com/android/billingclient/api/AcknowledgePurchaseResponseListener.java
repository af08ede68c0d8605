// Stand-in for the Google Play Billing Library (not served here): answers unpaid; only a test's
// own BillingClient.setPurchasesForTest call can put a purchase in.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
