package com.ralrelio.babysleepsounds;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.ralrelio.babysleepsounds.util.Utilities;

/** Asks the user once per process to rate the app, after the second run. */
public class MyRatingDialog {
    private static boolean shownInThisProcess = false;

    /**
     * Shows the dialog when force is set, or when the app is not rated, has run at least twice
     * and the dialog has not been shown yet in this process. Returns whether it was shown.
     */
    public static boolean showRatingDialogIfNeeded(final Activity activity, boolean force) {
        if (activity == null || activity.isFinishing()) return false;
        Utilities.ReviewHolder review = Utilities.getAppReviewData(activity);
        if (!force && (review.rated || review.runCnt < 2 || shownInThisProcess)) return false;
        shownInThisProcess = true;

        AlertDialog.Builder builder = Utilities.createThemedAlertDialog(activity);
        builder.setTitle(R.string.rate_dialog_title);
        builder.setMessage(R.string.rate_dialog_message);
        builder.setPositiveButton(R.string.rate_dialog_rate, (dialog, which) -> {
            Utilities.storeRated(activity);
            MainActivity.startMarketPage((BaseActivity) activity, activity.getPackageName());
        });
        builder.setNegativeButton(R.string.rate_dialog_later, null);
        builder.show();
        return true;
    }
}
