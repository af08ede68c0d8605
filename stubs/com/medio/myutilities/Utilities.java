// Stand-in for the maker's general helpers (not served here): debug flag, network check,
// status bar, vibration and the choice of the app language.
package com.medio.myutilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;

import com.medio.locale.LocaleManager;
import com.ralrelio.babysleepsounds.Languages;

public final class Utilities {
    private static final long VIBRATION_MS = 50;

    private Utilities() {
    }

    /** The language and country the app runs with. */
    public static class LocaleHolder {
        public String lang;
        public String country;
    }

    public static boolean isDebugable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True when the active network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Makes the status bar translucent, the content drawing under it. */
    @SuppressWarnings("deprecation")
    public static void setStatusbarTransparent(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /** A short vibration, if the device has a vibrator. */
    @SuppressWarnings("deprecation")
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATION_MS);
        }
    }

    /**
     * lang: the given one if the app supports it, else the stored/system one (LocaleManager) if
     * supported, else "en". country: the given one if not empty, else the system country.
     */
    public static LocaleHolder checkAndPrepareLanguage(Context context, Languages languages, String lang, String country) {
        LocaleHolder holder = new LocaleHolder();
        if (lang != null && languages.indexOf(lang) >= 0) {
            holder.lang = lang;
        } else {
            String stored = LocaleManager.getLanguage(context);
            holder.lang = languages.indexOf(stored) >= 0 ? stored : "en";
        }
        holder.country = country != null && !country.isEmpty() ? country : LocaleManager.getSystemCountry(context);
        return holder;
    }
}
