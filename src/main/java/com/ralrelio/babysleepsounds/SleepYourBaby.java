/*
 * Application class built on MultiDexApplication, adding no setup of its own.
 */
package com.ralrelio.babysleepsounds;

import androidx.multidex.MultiDexApplication;

public class SleepYourBaby extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
