package com.ralrelio.babysleepsounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("RC=" + a.remoteConfig + " wait=" + a.INTERSTIT_WAIT_TIME_IN_SEC + " banner=" + a.mShowBannerAds + " inter=" + a.mShowTransitionInterstitial);
    }
}
