// Stand-in for Firebase Remote Config (no config server here): serves the in-app defaults
// read from res/xml; a fetch never activates anything new.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** @throws IllegalStateException when the application has not been created yet. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            Context context = currentApplication();
            if (context == null) throw new IllegalStateException("no application yet");
            instance = new FirebaseRemoteConfig(context);
        }
        return instance;
    }

    /** The process's Application (android.app.ActivityThread.currentApplication(), a hidden API). */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads the defaults at once from an XML resource of the form
     * &lt;defaultsMap&gt;&lt;entry&gt;&lt;key&gt;k&lt;/key&gt;&lt;value&gt;v&lt;/value&gt;&lt;/entry&gt;...&lt;/defaultsMap&gt;.
     */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("key".equals(parser.getName())) key = parser.nextText().trim();
                    else if ("value".equals(parser.getName())) value = parser.nextText().trim();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) values.put(key, value);
                    key = null;
                    value = null;
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** True for "true", "1", "yes" or "on" (any case); false otherwise or when missing. */
    public boolean getBoolean(String key) {
        String value = values.get(key);
        if (value == null) return false;
        switch (value.toLowerCase(Locale.ROOT)) {
            case "true": case "1": case "yes": case "on":
                return true;
            default:
                return false;
        }
    }

    /** The value as a long; 0 when missing or not a number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** There is no server: completes at once with false (nothing new activated). */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }
}
