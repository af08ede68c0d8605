// Stand-in for the Google Mobile Ads SDK (not served here): never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private AdSize(int widthDp, int heightDp) {
    }

    /** An anchored adaptive banner of the given width, 50 dp high. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, 50);
    }
}
