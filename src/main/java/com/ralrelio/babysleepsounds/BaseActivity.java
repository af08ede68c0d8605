/*
 * Shared base for the app's activities. In onCreate it reads the locale, the screen metrics and
 * the saved additional sound names, builds the volume control, copies the ad and audio settings
 * from the launching intent's extras, and then opens an asynchronous billing connection. Billing
 * callbacks write the premiumPurchased flag. createAds, initUI, startRemovingAds and
 * showInterstitialAndStartActivity read that flag, so a buyer of remove_ads gets no banner or
 * interstitial. createAds needs the layout holding R.id.adView to be set first. A volume handed
 * back by a started activity goes to player 0 and to the mute button.
 */
package com.ralrelio.babysleepsounds;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Common base of MainActivity and ImagesActivity: locale, display metrics, the players' volume
 * control, the settings MainActivity hands over as intent extras, ads, and the remove-ads purchase
 * state.
 */
public class BaseActivity extends AppCompatActivity {
    /** Product id of the in-app purchase that removes the ads. */
    public static final String REMOVE_ADS_PRODUCT = "remove_ads";
    /**
     * Request code sent with the POST_NOTIFICATIONS request, so the permission result can be
     * matched to it.
     */
    public static final int NOTIFICATION_PERMISSION_REQUEST = 1001;

    // Placeholder (public test) ad unit ids; the remote-config choice picks one of each list.
    private static final String[] BANNER_IDS = {
            "ca-app-pub-3940256099942544/6300978111", "ca-app-pub-3940256099942544/9214589741"};
    /**
     * pickId selects from this array with mInterstitialIdChoice, and from BANNER_IDS with
     * mBannerIdChoice; any choice outside 0..1 falls back to the first id.
     */
    private static final String[] INTERSTITIAL_IDS = {
            "ca-app-pub-3940256099942544/1033173712", "ca-app-pub-3940256099942544/8691691433"};

    /**
     * Set to the activity itself in onCreate; null before that.
     */
    protected Context mContext;
    /**
     * Filled from the default display in onCreate; createAds uses its width and density for the
     * adaptive banner, and toastBottom uses its height for the toast offset.
     */
    protected DisplayMetrics metrics;
    /**
     * Player 0 is the one whose volume the mute button and the playerVolume extras use.
     */
    protected VolumeControl mVolumeControl;
    protected Dialog mModelessDialog = null;
    /**
     * Set once in onCreate from LocaleManager: the app's language and the system's country.
     */
    protected String mLang, mCountry;
    /**
     * onCreate replaces this list with the names PlayersGroupSettings has stored, so the empty
     * list lasts only until then.
     */
    protected ArrayList<String> additionalFileNames = new ArrayList<>();

    /**
     * These flags keep their defaults unless the launching intent carries the matching extras (see
     * readIntentExtras); createAds reads mShowBannerAds and mShowAdaptiveBanner.
     */
    protected boolean mShowTransitionInterstitial = false;
    protected boolean mShowBannerAds = false;
    protected boolean mChangeSmartBannerToBanner = false;
    protected boolean mChangeSmartBannerToNativeBanner = false;
    protected boolean mShowAdaptiveBanner = false;
    protected boolean mCutInterstitWaitTime = false;
    protected boolean mHidePurchaseOption = false;
    /**
     * Passed to pickId to choose from BANNER_IDS: 1 selects the second id, while any negative
     * value or any value of 2 or more selects the first.
     */
    protected long mBannerIdChoice = 0;
    protected long mInterstitialIdChoice = 0;
    /** Minutes handed to MusicService (remote-config key autrack_break_time_min; 0 = never). */
    protected long mAudioInterruptingTimeMin = 0;
    /** Seconds to wait for an interstitial (the remote-config default is 3). */
    protected int INTERSTIT_WAIT_TIME_IN_SEC = 3;
    /** The loaded interstitial; null until an ad has loaded. */
    protected InterstitialAd mInterstitial = null;

    /**
     * The single banner view; initUI moves it between containers, createAds destroys and rebuilds
     * it, and onDestroy destroys it.
     */
    private AdView mAdView = null;
    /**
     * Null until setupBilling builds it; it stays null if building throws.
     */
    private BillingClient billingClient = null;
    /**
     * Volatile, so that a write from a billing callback is seen by UI-thread reads without
     * locking.
     */
    private volatile boolean premiumPurchased = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved language before anything else uses it, so
        // resources resolve in the app's chosen language.
        super.attachBaseContext(LocaleManager.updateConfig(newBase, LocaleManager.getLanguage(newBase)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app's locale handling to the new configuration after the platform has
        // applied it.
        LocaleManager.updateConfig(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        metrics = new DisplayMetrics();
        // The pixel size and density of the display, taken once here.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mLang = LocaleManager.getLanguage(this);
        mCountry = LocaleManager.getSystemCountry(this);
        additionalFileNames = PlayersGroupSettings.loadAdditionalFileNames(this);
        mVolumeControl = new VolumeControl(this);
        // This must run after the VolumeControl is created, because a playerVolume extra is
        // written into it.
        readIntentExtras(getIntent());
        // The connection is asynchronous, so isPremiumPurchased returns false until the purchase
        // query answers.
        setupBilling();
    }

    /** Takes the settings MainActivity sends to ImagesActivity (see MainActivity.startImagesActivity). */
    private void readIntentExtras(Intent intent) {
        // With no extras, every setting keeps its field default.
        if (intent == null || intent.getExtras() == null) return;
        // Checked first, so that without the extra, player 0 keeps the volume VolumeControl
        // started with rather than the default of 100.
        if (intent.hasExtra("playerVolume"))
            mVolumeControl.setPlayerVolume(0, intent.getIntExtra("playerVolume", 100));
        // Each read passes the field's current value as the default, so a missing key leaves the
        // field unchanged.
        mShowTransitionInterstitial = intent.getBooleanExtra("showTransInterstitial", mShowTransitionInterstitial);
        mShowBannerAds = intent.getBooleanExtra("showBannerAds", mShowBannerAds);
        mChangeSmartBannerToBanner = intent.getBooleanExtra("changeSmartBannerToBanner", mChangeSmartBannerToBanner);
        mChangeSmartBannerToNativeBanner = intent.getBooleanExtra("changeSmartBannerToNativeBanner", mChangeSmartBannerToNativeBanner);
        mShowAdaptiveBanner = intent.getBooleanExtra("showAdaptiveBanner", mShowAdaptiveBanner);
        mBannerIdChoice = intent.getLongExtra("bannerIdChoice", mBannerIdChoice);
        mInterstitialIdChoice = intent.getLongExtra("interstitialIdChoice", mInterstitialIdChoice);
        mAudioInterruptingTimeMin = intent.getLongExtra("audioTrackBreakTimeMin", mAudioInterruptingTimeMin);
    }

    /** Connects to billing and caches whether the remove-ads product has been bought. */
    private void setupBilling() {
        try {
            // This listener receives the outcome of purchase flows started by launchPurchase.
            billingClient = BillingClient.newBuilder(this)
                    .setListener((result, purchases) -> {
                        // This path can only set the flag to true; it needs an OK response and a
                        // remove_ads purchase in the PURCHASED state.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && containsRemoveAds(purchases)) {
                            premiumPurchased = true;
                            // Runs only after containsRemoveAds returned true, so purchases is
                            // non-null here.
                            acknowledge(purchases);
                            // The banner is hidden through runOnUiThread because this callback
                            // touches views.
                            runOnUiThread(this::hideAdMobBanner);
                        }
                    })
                    .enablePendingPurchases()
                    .build();
            // The purchase query can start only once setup has reported OK.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // If setup fails, no query runs and the flag stays false.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP).build(),
                            (res, purchases) -> {
                                // Unlike the listener, this assignment can also set the flag to
                                // false: for example, a list holding only a pending remove_ads
                                // purchase gives false.
                                if (res.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    premiumPurchased = containsRemoveAds(purchases);
                            });
                }

                // Nothing is done here; after a disconnect, isReady() is false and
                // startRemovingAds shows the not-available toast.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            // If this fails, billingClient is null or never ready, and the premium flag stays
            // false.
            CatchException.logException(e);
        }
    }

    /**
     * Returns true at the first purchase that is in the PURCHASED state and lists remove_ads;
     * pending purchases do not count, and null or empty gives false.
     */
    private static boolean containsRemoveAds(List<Purchase> purchases) {
        if (purchases == null) return false;
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && p.getProducts().contains(REMOVE_ADS_PRODUCT)) return true;
        }
        return false;
    }

    /** Acknowledges the bought purchases that are not acknowledged yet (else Play refunds them). */
    private void acknowledge(List<Purchase> purchases) {
        // Every purchased but unacknowledged item in the list is acknowledged, not only
        // remove_ads.
        for (Purchase p : purchases) {
            // The acknowledge callback is empty, so a failed acknowledgement is not reported.
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged())
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken()).build(), result -> {
                });
        }
    }

    /** The cached purchase state: false until a remove-ads purchase has been seen. */
    public boolean isPremiumPurchased() {
        // Reads the volatile flag, which either billing callback may have set.
        return premiumPurchased;
    }

    /** Asks billing for the remove-ads product and offers it; when none is offered, says so and the ads stay. */
    public void startRemovingAds() {
        // An owner is never shown the purchase screen again.
        if (isPremiumPurchased()) return;
        // Null means setupBilling threw; not ready means the connection has not finished or has
        // dropped.
        if (billingClient == null || !billingClient.isReady()) {
            toastBottom(R.string.purchase_not_available, (byte) 1);
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(REMOVE_ADS_PRODUCT)
                        .setProductType(BillingClient.ProductType.INAPP).build()))
                .build();
        // The result is handled on the UI thread, because launching the flow and showing the toast
        // both need the activity.
        billingClient.queryProductDetailsAsync(params, (result, details) -> runOnUiThread(() -> {
            // For example, an OK response with an empty list means the product is not offered, and
            // the toast is shown.
            boolean offered = result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && !details.isEmpty();
            // The short-circuit calls launchPurchase only when the product is offered, so
            // details.get(0) exists; only one product was asked for.
            if (!offered || launchPurchase(details.get(0)) != BillingClient.BillingResponseCode.OK)
                toastBottom(R.string.purchase_not_available, (byte) 1);
        }));
    }

    /** Opens the purchase screen for the product; gives the launch's response code. */
    private int launchPurchase(ProductDetails product) {
        // This code only tells whether the screen opened; the purchase itself reaches the listener
        // set in setupBilling.
        return billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product).build()))
                .build()).getResponseCode();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A started activity can hand back the volume of player 0; the mute button is refreshed to
        // match it.
        if (data != null && data.hasExtra("playerVolume") && mVolumeControl != null) {
            mVolumeControl.setPlayerVolume(0, data.getIntExtra("playerVolume", 100));
            setMuteButton();
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed and the billing connection closed before the activity goes away.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        if (billingClient != null) billingClient.endConnection();
        super.onDestroy();
    }

    /** Base part of the view set-up; subclasses bind their own views after calling it. */
    protected void initUI() {
        // Makes the mute button match the current volume of player 0.
        setMuteButton();
        // A re-inflated layout has a new, empty banner container: the existing banner moves into it.
        ViewGroup container = findViewById(R.id.adView);
        // For example, after setContentView is called again, the banner's old parent is no longer
        // the new R.id.adView, so the banner is moved; owners of remove_ads are skipped.
        if (mAdView != null && container != null && mAdView.getParent() != container && !isPremiumPurchased()) {
            // A view can have only one parent, and addView throws IllegalStateException if the
            // banner is still attached elsewhere.
            detachBanner();
            container.addView(mAdView);
        }
    }

    /** Takes the banner out of the container it is in. */
    private void detachBanner() {
        // A banner that was never added has no parent, and nothing is done.
        if (mAdView.getParent() instanceof ViewGroup)
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
    }

    /** Shows the mute button muted (selected) when the master volume is 0. */
    public void setMuteButton() {
        View mute = findViewById(R.id.mute);
        if (mute == null || mVolumeControl == null) return;
        // Selected exactly when player 0 is at volume 0.
        mute.setSelected(mVolumeControl.getPlayerVolume(0) == 0);
        mute.setBackgroundResource(R.drawable.button_mute);
    }

    private static String pickId(String[] ids, long choice) {
        // The range is checked before the cast, so a large long cannot wrap into a valid index.
        // For example, choice 1 gives ids[1], and -1 or 5 gives ids[0].
        return ids[(choice >= 0 && choice < ids.length) ? (int) choice : 0];
    }

    /** Puts the banner in R.id.adView (when enabled) and loads an interstitial if asked; nothing for premium users. */
    public void createAds(boolean showInterstitial) {
        // Owners of remove_ads get neither a banner nor an interstitial.
        if (isPremiumPurchased()) return;
        try {
            ViewGroup container = findViewById(R.id.adView);
            // A banner is built only when banners are enabled and the current layout has a
            // container.
            if (mShowBannerAds && container != null) {
                // Any previous banner is detached and destroyed, so only one AdView exists at a
                // time.
                if (mAdView != null) {
                    detachBanner();
                    mAdView.destroy();
                }
                mAdView = new AdView(this);
                mAdView.setAdUnitId(pickId(BANNER_IDS, mBannerIdChoice));
                // The adaptive width is in dp: for example, 1080 px at a density of 2.75 gives 392
                // dp.
                mAdView.setAdSize(mShowAdaptiveBanner
                        ? AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (metrics.widthPixels / metrics.density))
                        : AdSize.BANNER);
                // Clears anything else in the container, so the new banner is its only child.
                container.removeAllViews();
                container.addView(mAdView);
                mAdView.loadAd(new AdRequest.Builder().build());
            }
            // A new interstitial loads only when none is held; the load is asynchronous and fills
            // mInterstitial later.
            if (showInterstitial && mInterstitial == null) loadInterstitial();
        } catch (Exception e) {
            CatchException.logException(e);
        }
    }

    private void loadInterstitial() {
        // The callbacks below set mInterstitial, so createAds and showInterstitialAndStartActivity
        // see the outcome.
        InterstitialAd.load(this, pickId(INTERSTITIAL_IDS, mInterstitialIdChoice), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        mInterstitial = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Left null after a failure, so a later createAds(true) tries to load
                        // again.
                        mInterstitial = null;
                    }
                });
    }

    /** Shows a loaded interstitial first (not for premium users), then starts the activity for result. */
    public void showInterstitialAndStartActivity(final Intent intent, final int requestCode) {
        // Takes a local copy of the ad, so the field can be cleared before the ad is shown.
        final InterstitialAd ad = mInterstitial;
        // Without a loaded ad, or for an owner of remove_ads, the activity starts at once.
        if (ad == null || isPremiumPurchased()) {
            startActivityForResult(intent, requestCode);
            return;
        }
        // Cleared before showing, so the same ad is never shown twice.
        mInterstitial = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The activity starts only after the ad is closed, and the next ad is loaded at
                // that point.
                startActivityForResult(intent, requestCode);
                loadInterstitial();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                // If the ad cannot show, the activity starts anyway; no new ad is loaded on this
                // path.
                startActivityForResult(intent, requestCode);
            }
        });
        ad.show(this);
    }

    public void hideAdMobBanner() {
        View container = findViewById(R.id.adView);
        // GONE frees the space the banner used; the AdView itself stays in the container.
        if (container != null) container.setVisibility(View.GONE);
    }

    public void restoreAdMobBanner() {
        View container = findViewById(R.id.adView);
        if (container != null) container.setVisibility(View.VISIBLE);
    }

    /** A toast at the bottom; type 1 is an error and stays longer. */
    public void toastBottom(String text, byte type) {
        Toast toast = Toast.makeText(getApplicationContext(), text, type == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // The toast is raised a tenth of the screen height above the bottom (for example, 240 px
        // on a 2400 px screen), or sits at the bottom if metrics is not set yet.
        int offset = metrics != null ? metrics.heightPixels / 10 : 0;
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, offset);
        toast.show();
    }

    public void toastBottom(int resId, byte type) {
        toastBottom(getString(resId), type);
    }

    /** Asks for the notification permission (API 33+) or opens the app's notification settings. */
    public void requestPostNotificationPermission() {
        // Only API 33 and later have a runtime permission for notifications; older versions can
        // only send the user to settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request is made only if the permission is missing; if it is already granted,
            // nothing happens.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
            }
        } else if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Intent intent;
            // API 26 and later have a per-app notification settings screen; older versions open
            // the app's details screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
            }
            // The device may have no activity for this intent, so the failure is caught and shown
            // as a toast.
            try {
                startActivity(intent);
            } catch (Exception e) {
                toastBottom(R.string.otherIntentException, (byte) 1);
            }
        }
    }

    /** Drawable of additional sound addPos (0 when out of range). */
    public int getAdditionalPhotoId(int addPos) {
        return PlayersGroupSettings.getAdditionalPhotoId(this, addPos);
    }

    /** Drawable of the first additional sound of main position mainPos (0 when it has none). */
    public int getFirstAdditionalPhotoId(int mainPos) {
        // Two lookups: first the position of the main sound's first additional sound, then that
        // sound's drawable.
        return PlayersGroupSettings.getAdditionalPhotoId(this, PlayersGroupSettings.getFirstAdditionalPos(this, mainPos));
    }

    /** Raw sound of additional sound addPos. */
    public int getAdditionalSoundId(int addPos) {
        return PlayersGroupSettings.getAdditionalSoundId(this, addPos);
    }
}
