// Stand-in for the Google User Messaging Platform (consent SDK, not served here): no form is ever needed.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form was dismissed (or not needed) without error. */
        void onConsentFormDismissed(FormError formError);
    }
}
