/*
 * Drives the main screen (MainActivity) under Robolectric the way a user would: it launches,
 * clicks and advances the main looper. launch() builds the screen, waits for the ads start-up on a
 * background thread to post back, and then moves the clock 3 s so that the tap guard lets clicks
 * through. Many actions start the sound screen only after a 3 s interstitial wait, so the tests
 * advance the clock by run() and read the activity that was started. Menu items are found by their
 * image, because the item list changes with the purchase option. Tests that need other consent or
 * ad behaviour swap in shadows through @Config and instrumentedPackages.
 */
package com.ralrelio.babysleepsounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The main screen, used as a user would: launch, click, let the looper run. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Replaced when a test builds the screen again; a must then be read from it anew, as
     * language() does after a recreation.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Cleared at the start, so purchases left by an earlier test cannot make this one premium.
        BillingClient.setPurchasesForTest(null);
    }

    /** Launches the screen and waits for the ads start-up thread (startAds) and its post back. */
    private void launch() throws InterruptedException {
        // setup() runs create, start, resume and visible in one step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // Premium users get no remote config, so their end condition is the purchase.
        await(() -> a.remoteConfig != null || a.isPremiumPurchased());
        run(3000); // SystemClock starts near 0: let the tap guard pass
    }

    /** Lets background threads post back to the main looper until done (at most 5 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. On a timeout it returns without failing, so the
        // caller's next assertion reports the problem.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static void idle() {
        // Runs only tasks already due; unlike run(), it does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void run(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private Intent started() {
        // Removes the intent it returns, so two calls give two different starts; returns null when
        // nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    private int bkg(int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the menu and gives the position of the item with that image. */
    private int menuItem(int image) {
        // The menu is left open for the caller. Searching by image keeps this correct whether the
        // menu has 11 or 12 items.
        click(R.id.button_menu);
        ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ListMenu.ListItem) list.getAdapter().getItem(i)).listItemImage == image) return i;
        }
        fail("no menu item " + image);
        // Never reached after fail(); it only satisfies the compiler.
        return -1;
    }

    /** Opens the menu and taps the item with that image. */
    private void menu(int image) {
        int i = menuItem(image);
        ((AlertDialog) dialog()).getListView().performItemClick(null, i, i);
        idle();
    }

    /** Picks a language in menu > Language; the screen is recreated in it. */
    private void language(int which) {
        menu(R.drawable.button_menu_language);
        ((AlertDialog) dialog()).getListView().performItemClick(null, which, which);
        idle();
        // Choosing a language recreates the activity, so the old reference is stale.
        assertNotSame(a, controller.get()); // recreated
        a = controller.get();
    }

    /** The title the menu shows for its language item. */
    private String languageItemTitle() {
        int i = menuItem(R.drawable.button_menu_language);
        ListView list = ((AlertDialog) dialog()).getListView();
        // Builds the row through the adapter because the dialog's list may not have laid out its
        // children.
        String title = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.menuItemTitle)).getText().toString();
        dialog().dismiss();
        return title;
    }

    private void resolves(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        // Arbitrary package and class names; they only let the package manager resolve the intent.
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Store";
        // Matches only ACTION_VIEW with exactly this URI; other URIs still resolve to nothing.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void startShowsScreenStoresRunAndAppliesRemoteConfig() throws Exception {
        prefs.edit().putString("likeList", "1").apply();
        launch();
        assertNotNull(((CustomImageView) a.findViewById(R.id.bkg)).getDrawable());
        assertNotNull(((RecyclingImageView) a.findViewById(R.id.title)).getDrawable());
        // Robolectric runs an animator to its end at once: the ring turned to 360
        assertEquals(360f, a.findViewById(R.id.button_zwierzeta_bkg1).getRotation(), 0);
        for (int id : new int[]{R.id.button_zwierzeta, R.id.mute, R.id.button_menu, R.id.button_like,
                R.id.button_gallery, R.id.button_share, R.id.button_reminder})
            assertTrue(a.findViewById(id).isShown());
        // The first launch stores a run count of 1.
        assertEquals(1, prefs.getInt("runCounter", 0));
        // consent -> startAds -> remote config defaults -> createAds
        assertEquals(3, a.INTERSTIT_WAIT_TIME_IN_SEC);
        assertTrue(a.mShowBannerAds && a.mShowTransitionInterstitial && a.mShowAdaptiveBanner);
        assertTrue(((android.view.ViewGroup) a.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        assertNull(a.mInterstitial);

        click(R.id.mute);
        View oldLike = a.findViewById(R.id.button_like);
        // Turning to landscape keeps the same activity instance but rebuilds its views, so the
        // like button, the mute state, the background and the ring's rotation are checked on the
        // new views.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertSame(a, controller.get());
        assertNotSame(oldLike, a.findViewById(R.id.button_like));
        assertEquals(R.drawable.button_like, bkg(R.id.button_like));
        assertTrue(a.findViewById(R.id.mute).isSelected());
        assertNotNull(((CustomImageView) a.findViewById(R.id.bkg)).getDrawable());
        assertEquals(360f, a.findViewById(R.id.button_zwierzeta_bkg1).getRotation(), 0);
        assertTrue(((android.view.ViewGroup) a.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
    }

    /** The consent form ends without the consent that lets ads be requested. */
    @Implements(ConsentInformation.class)
    public static class ConsentNotGiven {
        @Implementation
        protected boolean canRequestAds() {
            return false;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.ump", shadows = ConsentNotGiven.class)
    public void noAdsWithoutConsent() throws Exception {
        // remoteConfig stays null, so launch's wait runs its full 5 s.
        launch();
        assertNull(a.remoteConfig);
        // Without consent, no ad view is added.
        assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.adView)).getChildCount());
    }

    /** Counts the interstitial loads asked for (the stand-in itself never fills one). */
    @Implements(InterstitialAd.class)
    public static class CountedInterstitialLoads {
        /**
         * Static and never reset, so the test reads a baseline before comparing.
         */
        static int loads;

        @Implementation
        protected static void load(Context context, String id, AdRequest request, InterstitialAdLoadCallback callback) {
            loads++;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.gms.ads.interstitial", shadows = CountedInterstitialLoads.class)
    public void soundsButtonOpensImagesAfterInterstitialWait() throws Exception {
        launch();
        click(R.id.button_zwierzeta);
        assertEquals(View.VISIBLE, a.findViewById(R.id.initializationWaitBox).getVisibility());
        // After 2.9 s nothing is started; after 3.1 s the sound screen is.
        run(2900);
        assertNull(started());
        run(200);
        Intent i = started();
        assertEquals(ImagesActivity.class.getName(), i.getComponent().getClassName());
        // Plain order starts at position 0 with full volume (100); the transition interstitial
        // flag is passed on as false.
        assertEquals(0, i.getByteExtra("type", (byte) -1));
        assertEquals(0, i.getIntExtra("mPosition", -1));
        assertEquals(100, i.getIntExtra("playerVolume", -1));
        assertFalse(i.getBooleanExtra("showTransInterstitial", true));
        assertTrue(i.getBooleanExtra("showBannerAds", false) && i.getBooleanExtra("showAdaptiveBanner", false));
        assertEquals(0L, i.getLongExtra("audioTrackBreakTimeMin", -1));
        assertEquals(View.GONE, a.findViewById(R.id.initializationWaitBox).getVisibility());

        // a loaded interstitial is shown first; once it is dismissed, the next one is asked for
        run(3000);
        int loads = CountedInterstitialLoads.loads;
        // An interstitial held by the screen is shown before the sound screen starts. show()
        // checks that nothing started yet and then dismisses at once.
        a.mInterstitial = new InterstitialAd() {
            FullScreenContentCallback callback;

            public void setFullScreenContentCallback(FullScreenContentCallback c) {
                callback = c;
            }

            public void show(Activity activity) {
                assertNull(started());
                callback.onAdDismissedFullScreenContent();
            }
        };
        click(R.id.button_zwierzeta);
        assertEquals(ImagesActivity.class.getName(), started().getComponent().getClassName());
        // Dismissal asks for exactly one new load.
        assertEquals(loads + 1, CountedInterstitialLoads.loads);
    }

    @Test
    public void galleryListsSoundsSavesLikesAndOpensTappedSound() throws Exception {
        launch();
        click(R.id.button_gallery);
        Dialog dlg = dialog();
        ListView list = dlg.findViewById(R.id.gallery_list);
        // One header row plus four sounds.
        assertEquals(1 + 4, list.getAdapter().getCount()); // header + the active sounds
        View[] rows = new View[5];
        for (int i = 1; i < 5; i++) rows[i] = list.getAdapter().getView(i, null, list);
        for (int i = 1; i < 5; i++) {
            ImageView img = rows[i].findViewById(R.id.gallery_image);
            // Each image is decoded in the background, so the test polls until its drawable
            // appears.
            await(() -> img.getDrawable() != null); // decoded in the background
            assertTrue(img.getDrawable() instanceof BitmapDrawable);
            assertNotEquals(View.VISIBLE, rows[i].findViewById(R.id.gallery_progress).getVisibility());
        }
        View like = rows[2].findViewById(R.id.like); // Ocean waves, position 1
        // Two clicks leave position 1 unliked and save an empty list; a third click saves "1".
        like.performClick();
        like.performClick();
        assertFalse(like.isSelected());
        assertEquals("", prefs.getString("likeList", null));
        like.performClick();
        assertTrue(like.isSelected());
        assertEquals("1", prefs.getString("likeList", null));
        // The main screen's like button stays empty while the gallery is open and turns full once
        // it closes.
        assertEquals(R.drawable.button_like_empty, bkg(R.id.button_like));

        rows[4].findViewById(R.id.gallery_image).performClick(); // Shush, position 4 (3 is unused)
        idle();
        assertFalse(dlg.isShowing());
        assertEquals(R.drawable.button_like, bkg(R.id.button_like));
        // The tapped sound opens after the 3 s wait.
        run(3100);
        assertEquals(4, started().getIntExtra("mPosition", -1));
    }

    @Test
    public void likedSoundsButtonOpensLikedOnlyOrSaysNoneLiked() throws Exception {
        launch();
        // a like of the unused slot 3 or of no sound at all does not count
        for (String likes : new String[]{"", "3,9"}) {
            prefs.edit().putString("likeList", likes).apply();
            controller.pause().resume();
            assertEquals(R.drawable.button_like_empty, bkg(R.id.button_like));
            click(R.id.button_like);
            run(3100);
            // With no valid like, a toast replaces the start.
            assertEquals(app.getString(R.string.like_list_empty), ShadowToast.getTextOfLatestToast());
            assertNull(started());
        }
        prefs.edit().putString("likeList", "3,2").apply();
        controller.pause().resume();
        // The list "3,2" still holds valid position 2, so the button turns full and a tap opens
        // the liked-only mode (type 99) with no toast.
        assertEquals(R.drawable.button_like, bkg(R.id.button_like));
        ShadowToast.reset();
        click(R.id.button_like);
        run(3100);
        Intent i = started();
        assertEquals(99, i.getByteExtra("type", (byte) 0));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void muteButtonMutesAndVolumeTravelsToImagesAndBack() throws Exception {
        launch();
        click(R.id.mute);
        // Mute sets the main volume to 0 and saves it.
        assertEquals(0, a.mVolumeControl.getPlayerVolume(0));
        assertEquals(0, prefs.getInt("playerVolume", -1));
        assertTrue(a.findViewById(R.id.mute).isSelected());
        click(R.id.button_zwierzeta);
        run(3100);
        Intent i = started();
        assertEquals(0, i.getIntExtra("playerVolume", -1));
        // The sound screen's result brings volume 40 back, which also clears mute.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("playerVolume", 40));
        assertEquals(40, a.mVolumeControl.getPlayerVolume(0));
        assertFalse(a.findViewById(R.id.mute).isSelected());
        click(R.id.mute);
        // Muting and unmuting returns to the volume held before the mute, 40.
        click(R.id.mute);
        assertEquals(40, a.mVolumeControl.getPlayerVolume(0));
    }

    @Test
    public void shareButtonAndMenuOpenChooser() throws Exception {
        launch();
        click(R.id.button_share);
        // The button's chooser is kept, because menu() below triggers the second start.
        Intent c1 = started();
        menu(R.drawable.button_menu_share);
        for (Intent c : new Intent[]{c1, started()}) {
            assertEquals(Intent.ACTION_CHOOSER, c.getAction());
            assertEquals(app.getString(R.string.shareUsing), c.getStringExtra(Intent.EXTRA_TITLE).toString());
            Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(app.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
            // The text is the app name, a blank line, then the store URI prefix followed by the
            // package name.
            assertEquals(app.getString(R.string.app_name) + "\n\n" + app.getString(R.string.playAppUri)
                    + app.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void menuSettingsItems() throws Exception {
        launch();
        click(R.id.button_menu);
        // Twelve items while the remove-ads option is offered.
        assertEquals(12, ((AlertDialog) dialog()).getListView().getAdapter().getCount());
        dialog().dismiss();

        menu(R.drawable.button_menu_fading_time);
        ListView times = ((AlertDialog) dialog()).getListView();
        // The stored fading time index starts at 1. Choosing 3 and confirming stores 3 and closes
        // the dialog.
        assertEquals(1, times.getCheckedItemPosition());
        times.performItemClick(null, 3, 3);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog().isShowing());
        assertEquals(3, FadingTimeHelper.restoreFadingTimeIndex(app));

        menu(R.drawable.button_menu_removeads);
        // No product is available, so only a toast appears and the banner stays.
        assertEquals(app.getString(R.string.purchase_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isPremiumPurchased());
        assertTrue(a.findViewById(R.id.adView).isShown());
        // bought in the store: the purchase reaches the listener, is acknowledged, the banner goes
        Purchase bought = new Purchase("{\"productId\":\"" + BaseActivity.REMOVE_ADS_PRODUCT + "\",\"purchaseToken\":\"t\"}", "");
        BillingClient.setPurchasesForTest(Collections.singletonList(bought));
        // Calls the billing client's private listener by reflection with an OK result, as a store
        // purchase would.
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "billingClient"), "listener");
        listener.onPurchasesUpdated(ReflectionHelpers.callConstructor(BillingResult.class,
                ClassParameter.from(int.class, BillingClient.BillingResponseCode.OK), ClassParameter.from(String.class, "")),
                Collections.singletonList(bought));
        idle();
        // The purchase is acknowledged, the screen turns premium and the banner is hidden.
        assertTrue(bought.isAcknowledged() && a.isPremiumPurchased());
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());

        // Index 1 stores "de"; index 0 stores "en".
        language(1);
        assertEquals("de", prefs.getString("language", null));
        assertEquals("Sprache", languageItemTitle());
        language(2);
        assertEquals("Język", languageItemTitle());
        // A fresh build keeps the chosen language, read back from the preferences.
        controller = Robolectric.buildActivity(MainActivity.class).setup(); // the app started again
        a = controller.get();
        assertEquals("Język", languageItemTitle());
        language(0);
        assertEquals("en", prefs.getString("language", null));
        assertEquals("Language", languageItemTitle());
    }

    @Test
    public void menuItemsStartingOtherApps() throws Exception {
        launch();
        String pkg = app.getPackageName();
        menu(R.drawable.button_menu_battery_opt);
        Intent i = started();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:" + pkg, i.getDataString());

        menu(R.drawable.button_menu_message);
        String subject = String.format(app.getString(R.string.sendErrorTitle), app.getString(R.string.app_name),
                "1.0", 1, "US", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
        assertEquals("mailto:?subject=" + subject + "&body=&to=" + app.getString(R.string.sendErrorEmail),
                started().getDataString());

        // From here, starting an activity that nothing resolves fails, and each item answers with
        // its own toast.
        shadowOf(app).checkActivities(true); // nothing can open them now
        menu(R.drawable.button_menu_battery_opt);
        assertEquals(app.getString(R.string.otherIntentException), ShadowToast.getTextOfLatestToast());
        menu(R.drawable.button_menu_message);
        assertEquals(app.getString(R.string.emailClientNotInstalledTxt), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        // more apps and rate: store URI, else web URI, else a toast
        ShadowToast.reset();
        menu(R.drawable.button_menu_like);
        // Rate marks the app as rated even when nothing can open the store.
        assertTrue(prefs.getBoolean("rated", false));
        assertEquals(app.getString(R.string.otherIntentException), ShadowToast.getTextOfLatestToast());
        menu(R.drawable.button_menu_more_apps);
        // Two toasts: one from rate and one from more apps.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(started());
        String[][] uris = {{app.getString(R.string.otherAppUri), app.getString(R.string.playAppUri) + pkg},
                {app.getString(R.string.otherAppStore), app.getString(R.string.playAppStore) + pkg}};
        // In the first round only the first pair resolves and those URIs are used; in the second
        // round the second pair resolves as well and is chosen over the first.
        for (String[] u : uris) { // web URIs resolve, then store URIs too
            resolves(u[0]);
            resolves(u[1]);
            menu(R.drawable.button_menu_more_apps);
            assertEquals(u[0], started().getDataString());
            menu(R.drawable.button_menu_like);
            assertEquals(u[1], started().getDataString());
        }
    }

    @Test
    public void menuDialogsAndPermissions() throws Exception {
        launch();
        click(R.id.button_reminder);
        // The reminder button asks for the notification permission.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        menu(R.drawable.button_menu_notifi_permission);
        assertEquals(BaseActivity.NOTIFICATION_PERMISSION_REQUEST, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        menu(R.drawable.button_menu_clock_reminder);
        // With the permission granted, the clock reminder item opens ReminderDialog.
        assertTrue(dialog() instanceof ReminderDialog && dialog().isShowing());
        dialog().dismiss();

        menu(R.drawable.button_menu_licences);
        Dialog lic = dialog();
        String txt = ((TextView) lic.findViewById(R.id.licence_txt1)).getText().toString();
        // Each licence name must stand on its own line in the text.
        for (String l : app.getResources().getStringArray(R.array.licences)) assertTrue(txt.contains("\n" + l + "\n"));
        // The banner is hidden while the licences dialog is open and shown again after OK.
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        lic.findViewById(R.id.licenceOK).performClick();
        idle();
        assertFalse(lic.isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());

        // privacy options are offered only when the consent flow requires them
        for (boolean required : new boolean[]{false, true}) {
            // Private field set by reflection so that both consent outcomes can be checked.
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("privacyOptionsRequired");
            f.setAccessible(true);
            f.set(a, required);
            menu(R.drawable.button_menu_termofuse);
            AlertDialog terms = (AlertDialog) dialog();
            assertEquals(app.getString(R.string.terms_of_use_text),
                    ((TextView) terms.findViewById(android.R.id.message)).getText().toString());
            // The neutral button for privacy options is visible only when the field is true.
            assertEquals(required, terms.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
            terms.dismiss();
        }
    }

    @Test
    public void backAsksBeforeQuittingAndOffersRatingFromSecondRun() throws Exception {
        launch();
        a.onBackPressed();
        Dialog q = dialog();
        // On the first run, the quit dialog hides its first text and its rate button offers other
        // apps instead.
        assertEquals(View.GONE, q.findViewById(R.id.quit_dlg_text1).getVisibility());
        Button rate = q.findViewById(R.id.quitDlgButtonRate);
        assertEquals(app.getString(R.string.otherAppsTitle), rate.getText().toString());
        resolves(app.getString(R.string.otherAppStore));
        rate.performClick();
        assertEquals(app.getString(R.string.otherAppStore), started().getDataString());
        q.findViewById(R.id.quitDlgButtonNo).performClick();
        // No closes the dialog and keeps the screen open.
        assertFalse(q.isShowing() || a.isFinishing());
        a.onBackPressed();
        dialog().findViewById(R.id.quitDlgButtonYes).performClick();
        assertTrue(a.isFinishing());

        // A second launch raises the run count, so the quit dialog offers rating.
        launch(); // second run
        a.onBackPressed();
        q = dialog();
        assertEquals(View.VISIBLE, q.findViewById(R.id.quit_dlg_text1).getVisibility());
        q.findViewById(R.id.quitDlgButtonRate).performClick();
        assertTrue(prefs.getBoolean("rated", false));
        // Rating marks the app as rated; no store resolves this URI, so a toast appears.
        assertEquals(app.getString(R.string.otherIntentException), ShadowToast.getTextOfLatestToast());
        q.dismiss();
        a.onBackPressed(); // rated: other apps again
        // Once rated, the dialog offers other apps again.
        assertEquals(View.GONE, dialog().findViewById(R.id.quit_dlg_text1).getVisibility());
    }

    @Test
    public void interstitialWaitGuardsTapsAndBackCancels() throws Exception {
        launch();
        click(R.id.button_zwierzeta);
        run(2000);
        // The countdown still starts at the first click, so 3.1 s after it the screen opens.
        click(R.id.button_zwierzeta); // within the 3 s guard: ignored, the countdown goes on
        run(1100);
        assertNotNull(started());
        run(3000);
        // Three more seconds start nothing, so the ignored click queued no second start.
        assertNull(started());
        click(R.id.button_zwierzeta);
        // Back cancels the pending start and opens the quit dialog, which is dismissed below.
        a.onBackPressed(); // cancels the pending start
        run(5000);
        assertNull(started());
        dialog().dismiss();

        // offline: no wait, the guard is 1 s
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the screen opens at once.
        click(R.id.button_zwierzeta);
        assertNotNull(started());
        run(500);
        // A click 0.5 s later falls inside the 1 s guard and is ignored; one 1.1 s after that is
        // accepted.
        click(R.id.button_zwierzeta);
        assertNull(started());
        run(600);
        click(R.id.button_zwierzeta);
        assertNotNull(started());
    }

    @Test
    public void premiumUserOpensAtOnceWithoutAdsOrRemoveAdsItem() throws Exception {
        BillingClient.setPurchasesForTest(Collections.singletonList(
                new Purchase("{\"productId\":\"" + BaseActivity.REMOVE_ADS_PRODUCT + "\"}", "")));
        launch();
        // A premium user has the purchase option hidden and no ad view, and the screen opens
        // without a wait.
        assertTrue(a.isPremiumPurchased() && a.mHidePurchaseOption);
        assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.adView)).getChildCount());
        click(R.id.button_zwierzeta);
        assertNotNull(started());
    }

    @Test
    public void menuDispatchesByImageWhenRemoveAdsIsHidden() throws Exception {
        RuntimeEnvironment.setQualifiers("en-rCH"); // a country without the purchase option
        launch();
        click(R.id.button_menu);
        ListView list = ((AlertDialog) dialog()).getListView();
        // Without the purchase option the menu has 11 items.
        assertEquals(11, list.getAdapter().getCount());
        View row = list.getAdapter().getView(4, null, list);
        assertEquals(app.getString(R.string.menu_battery_opt),
                ((TextView) row.findViewById(R.id.menuItemTitle)).getText().toString());
        // Position 4 holds the battery item here, and clicking it starts the battery intent, so
        // the click is resolved by the item's image rather than a fixed position.
        list.performItemClick(row, 4, 4);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().getAction());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
