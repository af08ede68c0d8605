// Stand-in for the maker's locale helper (not served here): stores the chosen language and
// applies it to contexts and configurations.
package com.medio.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public final class LocaleManager {
    private static final String PREFS = "SYBpreferences";
    private static final String KEY_LANGUAGE = "language";

    private LocaleManager() {
    }

    /** The stored language, else the system language. */
    public static String getLanguage(Context context) {
        String lang = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
        return lang != null ? lang : systemLocale().getLanguage();
    }

    /** Stores the language and applies it (see updateConfig). */
    public static Context setNewLocale(Context context, String lang) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, lang).apply();
        return updateConfig(context, lang);
    }

    /**
     * Applies the language to the application's resources (so contexts without a configuration of
     * their own follow) and returns a context configured with it. An Activity's own resources are
     * left alone: they are cached under the configuration they were made for, and changing them in
     * place would hand the old language to the next context made for that configuration.
     */
    @SuppressWarnings("deprecation")
    public static Context updateConfig(Context context, String lang) {
        Resources res = context.getApplicationContext().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(new Locale(lang));
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    /** Puts the stored language's locale into the configuration (for onConfigurationChanged). */
    @SuppressWarnings("deprecation")
    public static void updateConfig(Context context, Configuration config) {
        config.setLocale(new Locale(getLanguage(context)));
        Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** The device locale's country (e.g. "PL"), "" if none. */
    public static String getSystemCountry(Context context) {
        return systemLocale().getCountry();
    }

    @SuppressWarnings("deprecation")
    private static Locale systemLocale() {
        Configuration config = Resources.getSystem().getConfiguration();
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
        return locale != null ? locale : Locale.getDefault();
    }
}
