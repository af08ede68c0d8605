/*
 * Keeps the review data in the shared preferences MainActivity names: a rated flag, a run counter
 * and the last version code. MyRatingDialog reads the flag and counter through getAppReviewData
 * and sets the flag with storeRated, while storeAppVersionCodeAndRunCounter advances the counter.
 * The other helpers build dialogs from one builder factory: a language picker and the terms of use
 * with an optional privacy form. The last helper reports whether the app may post notifications.
 */
package com.ralrelio.babysleepsounds.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.ump.UserMessagingPlatform;
import com.medio.locale.LocaleManager;
import com.ralrelio.babysleepsounds.Languages;
import com.ralrelio.babysleepsounds.MainActivity;
import com.ralrelio.babysleepsounds.R;

/** App helpers: review data, themed dialogs, the language and terms dialogs, notification state. */
public class Utilities {
    private static final String KEY_RATED = "rated";
    private static final String KEY_RUN_COUNTER = "runCounter";
    /**
     * Stored as a long because PackageInfoCompat returns the long version code.
     */
    private static final String KEY_VERSION_CODE = "appVersionCode";

    /** Whether the user has rated the app and how many times it was started. */
    public static class ReviewHolder {
        public boolean rated;
        public int runCnt;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static ReviewHolder getAppReviewData(Context context) {
        ReviewHolder holder = new ReviewHolder();
        // Defaults of false and 0 mean a fresh install reads as unrated with no runs, which
        // MyRatingDialog skips.
        holder.rated = prefs(context).getBoolean(KEY_RATED, false);
        holder.runCnt = prefs(context).getInt(KEY_RUN_COUNTER, 0);
        return holder;
    }

    public static void storeRated(Context context) {
        prefs(context).edit().putBoolean(KEY_RATED, true).apply();
    }

    /** Stores the app's version code and adds one to the run counter. */
    public static void storeAppVersionCodeAndRunCounter(Context context) {
        // Stays 0 when the package lookup fails, so 0 is stored as the version code while the
        // counter still advances.
        long versionCode = 0;
        try {
            versionCode = PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(Utilities.class.getSimpleName(), e);
        }
        SharedPreferences p = prefs(context);
        // Reads the old count and writes count + 1 in the same editor. For example, a stored 1
        // becomes 2, the first value that passes MyRatingDialog's runCnt < 2 test.
        p.edit().putLong(KEY_VERSION_CODE, versionCode)
                .putInt(KEY_RUN_COUNTER, p.getInt(KEY_RUN_COUNTER, 0) + 1)
                .apply();
    }

    public static AlertDialog.Builder createThemedAlertDialog(Context context) {
        // Every dialog in this class is built here; no theme is passed, so the dialog takes the
        // context's theme.
        return new AlertDialog.Builder(context);
    }

    /** Lists the languages with the current one checked; a pick stores it and recreates the activity. */
    public static void showLanguageDialog(final Context context, final Languages languages) {
        // This index becomes the initially checked row; with -1, no row starts checked.
        int checked = languages.indexOf(LocaleManager.getLanguage(context));
        AlertDialog.Builder builder = createThemedAlertDialog(context);
        builder.setTitle(R.string.language_dialog_title);
        builder.setSingleChoiceItems(languages.names, checked, (dialog, which) -> {
            // The language is stored before the activity is recreated, so the new instance starts
            // in the chosen language. A context that is not an activity keeps its current screen.
            LocaleManager.setNewLocale(context, languages.codes[which]);
            dialog.dismiss();
            if (context instanceof Activity) ((Activity) context).recreate();
        });
        builder.show();
    }

    /** The terms of use; a privacy options button is offered only when the consent flow requires it. */
    public static void showTermsOfUseDialog(final Activity activity, boolean privacyOptionsRequired) {
        AlertDialog.Builder builder = createThemedAlertDialog(activity);
        builder.setTitle(R.string.terms_of_use_title);
        builder.setMessage(R.string.terms_of_use_text);
        builder.setPositiveButton(R.string.buttonOK, null);
        if (privacyOptionsRequired) {
            builder.setNeutralButton(R.string.privacy_options, (dialog, which) ->
                    UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
                        // The form's result is only logged when it reports an error; a successful
                        // close does nothing.
                        if (formError != null) Log.w(Utilities.class.getSimpleName(),
                                formError.getErrorCode() + ": " + formError.getMessage());
                    }));
        }
        builder.show();
    }

    /** Notifications are enabled and, on API 33+, POST_NOTIFICATIONS is granted. */
    public static boolean isPostNotificationAllowed(Context context) {
        // Notifications turned off by the user rule out posting on every API level.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions
        // rely on the first check alone.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
