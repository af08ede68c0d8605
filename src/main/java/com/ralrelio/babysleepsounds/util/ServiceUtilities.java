package com.ralrelio.babysleepsounds.util;

import android.app.ActivityManager;
import android.content.Context;

import com.ralrelio.babysleepsounds.MusicService;

import java.util.List;

public class ServiceUtilities {
    /** Whether this app's MusicService is running. */
    public static boolean MusicServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && MusicService.class.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }
}
