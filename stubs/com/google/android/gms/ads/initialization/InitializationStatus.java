// Stand-in for the Google Mobile Ads SDK (not served here): never fills an ad.
package com.google.android.gms.ads.initialization;

/** What initialization reports; the stand-in has no adapters to describe. */
public interface InitializationStatus {
}
