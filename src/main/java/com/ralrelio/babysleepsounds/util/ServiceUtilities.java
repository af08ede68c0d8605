/*
 * Checks through the ActivityManager whether MusicService is among the running services by
 * comparing fully qualified class names.
 */
package com.ralrelio.babysleepsounds.util;

import android.app.ActivityManager;
import android.content.Context;

import com.ralrelio.babysleepsounds.MusicService;

public class ServiceUtilities {
    /** Whether this app's MusicService is running. */
    public static boolean MusicServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests the whole list, so no cap can leave the service out.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MusicService.class.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }
}
