// Stand-in for the maker's exception-reporting helper (not served here): logs the exception.
package com.medio.catchexception;

import android.util.Log;

public final class CatchException {
    private static final String TAG = "CatchException";

    private CatchException() {
    }

    /** Logs the exception and its stack trace at error level. */
    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
