/*
 * Runs the app's home screen. At startup it loads the layout, wires the buttons and, for
 * non-premium users, gathers ad consent through the User Messaging Platform. Once ads are allowed,
 * it starts the Mobile Ads SDK on a background thread and then Firebase Remote Config on the UI
 * thread. Remote Config sets the inherited ad flags and calls createAds. Buttons open a sound
 * gallery, the favourites list, a menu, a reminder dialog and sharing. Every launch of
 * ImagesActivity goes through startImagesWithAd, which may show a wait indicator and poll once a
 * second for an interstitial. The favourites list is reloaded from preferences on each resume and
 * copied back after the gallery closes. Background images are loaded in onStart and released in
 * onStop. The button rotation runs between onResume and onPause.
 */
package com.ralrelio.babysleepsounds;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.ralrelio.babysleepsounds.util.ServiceUtilities;
import com.ralrelio.babysleepsounds.util.Utilities;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.BitmapLoaderFromResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fields such as mContext, metrics, mInterstitial, mVolumeControl, mModelessDialog and the ad
 * flags are not declared here, so they come from BaseActivity. This class both reads and writes
 * them.
 */
public class MainActivity extends BaseActivity {
    public final static String PREFERENCES_NAME="SYBpreferences";
    /**
     * START and STOP are passed to setRotation so that call sites read as an action rather than a
     * bare boolean.
     */
    public final static boolean START=true;
    public final static boolean STOP=false;

    /**
     * Passed as the request code to showInterstitialAndStartActivity when ImagesActivity is
     * launched.
     */
    public final static int IMAGES_ACTIVITY =1;
    public final static int RATE_TRIGGER=2;

    /**
     * Holds the animator that is currently running, or null when the rotation is stopped.
     */
    private AnimatorSet rotationAnimator=null;
    /**
     * Bound in initUI. setRotation does nothing while this is still null.
     */
    private ImageButton rotatingButton=null;
    public final Languages mLanguages=new Languages();
    /**
     * The runnable and its handler are created on the first interstitial wait and then reused.
     * Later waits cancel the pending tick instead of building a new runnable.
     */
    private Runnable waitRunnable;
    private Handler waitHandler;
    /**
     * Seconds left to wait for an interstitial. Each tick of waitRunnable lowers it by one.
     */
    private int interstitialWaitLeft;
    /**
     * The type and position of the latest accepted request. The delayed runnable launches these
     * values, not the values that were current when it was created.
     */
    private int pendingImagesType;
    private int pendingImagesPosition;
    /**
     * Holds Integer indices into the sounds and all_sounds resource arrays. The same list object
     * is handed to Gallery, so its contents are replaced and the object itself is never
     * reassigned.
     */
    private ArrayList likeList = new ArrayList<Integer>();
    /**
     * Kept so startImagesAndHideGallery can close the gallery when a sound is picked from it.
     */
    AlertDialog galleryDialog=null;

    FirebaseRemoteConfig remoteConfig=null;
    ReminderDialog reminderDialog=null;
    /**
     * The consent callback and onCreate can both call startAds. This flag makes sure
     * initialization runs only once.
     */
    private final AtomicBoolean adsStarted = new AtomicBoolean(false);
    /**
     * Set when consent reports that privacy options are required. It is later passed to the
     * terms-of-use dialog.
     */
    private boolean privacyOptionsRequired = false;
    private int interstitialAttempts = 0;

    static {
        // Lets AppCompat load vector drawables from resources on older platform versions. It runs
        // once, when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * SystemClock.elapsedRealtime of the last click that startImagesWithAd accepted. It is used to
     * ignore clicks that come too soon after it.
     */
    private long lastClickTime=0;

    /**
     * Computes the gallery dialog width from the metrics filled in initUI. In portrait it is 90%
     * of the screen width, so a 1080 px width gives 972. In landscape it is 95% of heightPixels,
     * so a height of 1080 gives 1026.
     */
    private int getDialogWidth() {
        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
            return (int)(metrics.widthPixels*0.9);
        }
        return (int)(metrics.heightPixels*0.95);
    }

    /**
     * Empty callback: nothing waits for the SDK to finish initializing.
     */
    private static void onMobileAdsInitialized(InitializationStatus status) {
    }

    private void initRemoteConfigOnUiThread() {
        fetchRemoteConfig();
    }

    /**
     * Runs on the thread created by startAds. The SDK is initialized first and its app volume is
     * set near zero. Only then is Remote Config fetched on the UI thread, so createAds is never
     * reached before MobileAds.initialize has been called.
     */
    private void initMobileAds() {
        MobileAds.initialize(this, MainActivity::onMobileAdsInitialized);
        MobileAds.setAppVolume(0.0001f);

        runOnUiThread(this::initRemoteConfigOnUiThread);
    }

    private void startAds() {
        // getAndSet returns the previous value. Only the first caller sees false and starts the
        // thread; every later call returns here.
        if (adsStarted.getAndSet(true)) return;

        new Thread(this::initMobileAds).start();
    }

    /**
     * Runs when the consent form closes, or at once if no form was needed.
     */
    private void onConsentFormDone(ConsentInformation consentInformation, FormError formError) {
        // A form error is only logged. Ads start below only if the consent allows them.
        if (formError!=null) {
            Log.w(MainActivity.class.getSimpleName(), String.format("%s: %s",
                    formError.getErrorCode(), formError.getMessage()));
        }

        // Consent has been gathered.
        ConsentInformation.PrivacyOptionsRequirementStatus status =
                consentInformation.getPrivacyOptionsRequirementStatus();
        // Only the REQUIRED status sets the flag. Other statuses leave it as it was.
        if (status== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            privacyOptionsRequired = true;
        }

        // Ads start only if the gathered consent permits requests. Otherwise they stay off until a
        // later consent check allows them.
        if (consentInformation.canRequestAds()) {
            startAds();
        }
    }

    /**
     * Called after the consent info update succeeds. The library shows the form only when it is
     * required, but calls the listener in every case.
     */
    private void showConsentForm(ConsentInformation consentInformation) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
                formError -> onConsentFormDone(consentInformation, formError));
    }

    /**
     * A failed consent info update is logged, and ads are still started. The adsStarted flag keeps
     * this from double-starting them.
     */
    private void onConsentError(FormError formError) {
        Log.w(MainActivity.class.getSimpleName(), String.format("%s: %s",
                formError.getErrorCode(), formError.getMessage()));
        startAds();
    }

    /**
     * On START, any running animator is ended before a new one is inflated. This stops animators
     * from stacking when onResume and onConfigurationChanged both start the rotation. On STOP, the
     * animator is ended and dropped.
     */
    private void setRotation(boolean start) {
        if (rotatingButton==null) return;

        if (start) {
            if (rotationAnimator!=null) rotationAnimator.end();
            rotationAnimator=(AnimatorSet)AnimatorInflater.loadAnimator(mContext, R.animator.rotate360);
            rotationAnimator.setTarget(rotatingButton);
            rotationAnimator.start();
        } else {
            if (rotationAnimator!=null) {
                rotationAnimator.end();
                rotationAnimator=null;
            }
        }
    }

    /**
     * Copies the entries into the existing likeList instead of keeping the passed list. Callers
     * can then clear their own list afterwards without affecting likeList.
     */
    private void updateLikeList(ArrayList list) {
        likeList.clear();
        likeList.addAll(list);

        updateLikeButton();
    }

    /**
     * Returns true if any liked index is within both arrays, has a title other than "--" and a
     * nonzero all_sounds flag. For example, likeList [3] where sounds[3] is "--" gives false. An
     * empty list also gives false and shows the empty-heart background. The like button click uses
     * this result to decide whether to launch.
     */
    private boolean updateLikeButton() {
        TypedArray arr = getResources().obtainTypedArray(R.array.sounds);
        TypedArray all_arr = getResources().obtainTypedArray(R.array.all_sounds);

        boolean active=false;
        for(int i=0; i<likeList.size(); i++) {
            int idx=(Integer)likeList.get(i);
            if ((idx<arr.length())&&(idx<all_arr.length())&&
                (!arr.getString(idx).contentEquals("--")) &&
                (all_arr.getInt(idx,0)!=0)) {
                active=true;
                break;
            }
        }
        // TypedArrays are shared resources and must be recycled once read.
        arr.recycle();
        all_arr.recycle();

        ImageButton likeButton=findViewById(R.id.button_like);

        if (active) likeButton.setBackgroundResource(R.drawable.button_like);
        else likeButton.setBackgroundResource(R.drawable.button_like_empty);

        return active;
    }

    void fetchRemoteConfig() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // The minimum fetch interval is 0 seconds in debuggable builds, so every launch
            // fetches. Otherwise it is 3*60*60 = 10800 seconds, which is three hours.
            long cacheExpirationPeriod = (com.medio.myutilities.Utilities.isDebugable(mContext)) ? 0 : 3 * 60 * 60;
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(cacheExpirationPeriod)
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            // These reads give the flags values from the locally available config before the
            // network fetch finishes. The same keys are read again once fetchAndActivate succeeds.
            mShowTransitionInterstitial = remoteConfig.getBoolean("transition_interstitial_enable");
            mShowBannerAds = remoteConfig.getBoolean("lower_banner_enable");
            mChangeSmartBannerToBanner = remoteConfig.getBoolean("change_smart_banner_to_banner");
            mChangeSmartBannerToNativeBanner = remoteConfig.getBoolean("change_smart_banner_to_native_banner");
            mShowAdaptiveBanner = remoteConfig.getBoolean("show_adaptive_banner");
            mBannerIdChoice = remoteConfig.getLong("lower_banner_id_choice");
            mInterstitialIdChoice = remoteConfig.getLong("interstitial_id_choice");
            mAudioInterruptingTimeMin = remoteConfig.getLong("autrack_break_time_min");
            INTERSTIT_WAIT_TIME_IN_SEC = (int)remoteConfig.getLong("wait_for_interstitial_time");
            mCutInterstitWaitTime = remoteConfig.getBoolean("cut_wait_for_interstitial_time");

            // Both listeners are bound to the activity, so they are dropped if the activity stops
            // first. A failed task fires onComplete and onFailure. onComplete ignores failures, so
            // createAds runs once either way.
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                mShowTransitionInterstitial = remoteConfig.getBoolean("transition_interstitial_enable");
                                mShowBannerAds = remoteConfig.getBoolean("lower_banner_enable");
                                mChangeSmartBannerToBanner = remoteConfig.getBoolean("change_smart_banner_to_banner");
                                mChangeSmartBannerToNativeBanner = remoteConfig.getBoolean("change_smart_banner_to_native_banner");
                                mShowAdaptiveBanner = remoteConfig.getBoolean("show_adaptive_banner");
                                mBannerIdChoice = remoteConfig.getLong("lower_banner_id_choice");
                                mInterstitialIdChoice = remoteConfig.getLong("interstitial_id_choice");
                                mAudioInterruptingTimeMin = remoteConfig.getLong("autrack_break_time_min");
                                INTERSTIT_WAIT_TIME_IN_SEC = (int)remoteConfig.getLong("wait_for_interstitial_time");
                                mCutInterstitWaitTime = remoteConfig.getBoolean("cut_wait_for_interstitial_time");
                                // createAds receives the freshly activated interstitial flag.
                                createAds(mShowTransitionInterstitial);
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // On a failed fetch, ads are created with the values read before the
                            // fetch.
                            createAds(mShowTransitionInterstitial);
                        }
                    });
        } catch (Exception e) {
            // Any error while setting up config is logged, and ads are still created with the
            // current flag.
            CatchException.logException(e);
            createAds(mShowTransitionInterstitial);
        }
    }

    @Override
    protected void initUI() {
        super.initUI();

        // Fills the inherited metrics. getDialogWidth and the background bitmap decoding depend on
        // these values.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        rotatingButton=findViewById(R.id.button_zwierzeta_bkg1);

        AppCompatButton mute=findViewById(R.id.mute);
        mute.setOnClickListener(buttonClickListener);

        ImageButton zwierzeta = findViewById(R.id.button_zwierzeta);
        zwierzeta.setOnClickListener(buttonClickListener);

        ImageButton menu = findViewById(R.id.button_menu);
        menu.setOnClickListener(buttonClickListener);

        ImageButton like = findViewById(R.id.button_like);
        like.setOnClickListener(buttonClickListener);

        ImageButton gallery = findViewById(R.id.button_gallery);
        gallery.setOnClickListener(buttonClickListener);

        ImageButton share = findViewById(R.id.button_share);
        share.setOnClickListener(buttonClickListener);

        AppCompatImageView reminder = findViewById(R.id.button_reminder);
        reminder.setOnClickListener(buttonClickListener);

        // If a reminder dialog is open, it is refreshed after the layout is rebuilt.
        if (reminderDialog!=null) reminderDialog.updateView(null);
    }

    /**
     * The sound_files, sounds and all_sounds arrays are aligned by index. all_sounds must have at
     * least as many entries as sound_files. Only entries whose all_sounds flag is nonzero and that
     * have a title are added. The thumbnail drawable is found by the name "thumb_" plus the file
     * name, and the index i goes with it. For example, file "rain" at index 0 with flag 1 adds
     * drawable thumb_rain with position 0.
     */
    public void loadGallery(Gallery grid, int width) {
        ArrayList<String> files=new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));
        ArrayList<String> titles=new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds)));
        final TypedArray all_arr = getResources().obtainTypedArray(R.array.all_sounds);

        ArrayList<Integer> all_active=new ArrayList<Integer>();

        // all_sounds is copied into a list, so the TypedArray can be recycled before the loop.
        if (all_arr!=null) {
            all_active.clear();
            for(int j=0; j<all_arr.length(); j++) all_active.add(all_arr.getInt(j,0));
            all_arr.recycle();
        }

        for(int i=0; i<files.size(); i++) {
            if (all_active.get(i)!=0) {
                if (i<titles.size()) {
                    grid.add(getResources().getIdentifier("thumb_" + files.get(i), "drawable", getPackageName()), titles.get(i), i, width);
                }
            }
        }

        // The temporary lists are cleared once the grid has been filled.
        files.clear();
        all_active.clear();
        titles.clear();
    }

    /**
     * Sets the title image. releaseImages clears it again.
     */
    protected void loadImages() {
        ((RecyclingImageView)findViewById(R.id.title)).setImageDrawable(getResources().getDrawable(R.drawable.title));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back shows the quit dialog instead of finishing. Only its Yes button calls finish.
     */
    @Override
    public void onBackPressed() {
        hideWaitIndicator();
        showQuitDialog();
    }

    /**
     * The configuration change is handled in place. Rotation and the wait indicator stop before
     * the old views are discarded, and the images are released. The layout is re-inflated and
     * rebound, the like and mute state restored, and the background decoded again to the new
     * metrics. Rotation then restarts on the new button.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        hideWaitIndicator();

        setRotation(STOP);

        releaseImages();
        setContentView(R.layout.activity_main);

        initUI();
        updateLikeButton();
        setMuteButton();

        int background = getResources().getIdentifier("nature_sounds", "drawable", getPackageName());
        ((CustomImageView)findViewById(R.id.bkg)).setImageDrawable(new RecyclingBitmapDrawable(getResources(),
                BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(this, getResources(), background, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)));
        loadImages();
        setRotation(START);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a launcher MAIN intent reaches an instance that is not the task root, this instance
        // finishes. The existing task is brought forward instead of a second copy stacking on top.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        com.medio.myutilities.Utilities.setStatusbarTransparent(this);
        // The language check may change the stored language and country, so both fields are
        // updated from what it returns.
        final com.medio.myutilities.Utilities.LocaleHolder locHolder = com.medio.myutilities.Utilities.checkAndPrepareLanguage(mContext, mLanguages, mLang, mCountry);
        mLang=locHolder.lang; mCountry=locHolder.country;

        setContentView(R.layout.activity_main);

        final String sysCountry = LocaleManager.getSystemCountry(mContext);
        // The purchase option is hidden if premium is already bought, the system country is empty,
        // or the country is not found in the space-separated code list. The check is a substring
        // test on the joined string.
        if (isPremiumPurchased() || sysCountry.isEmpty() ||
                (!("AX FO GF PF GI GL GP VA IS LI MQ YT MC NC NO RE BL SM MF PM SJ GB WF" +
                        " AL GH GE KZ KE MA TR ZW" +
                        " NZ AU BH BD BY CM KH CA CL" +
                        " AT BE BG HR CY CZ DK EE FI FR GR ES NL IE LT LU LV MT DE PL PT RO SK SI SE HU IT" +
                        " IN ID MY MX MD NG NO OM RU SA RS SG ZA KR TW TH UA AE GB US GU MP PW PR AS VI MH UZ VN BR EG").contains(sysCountry))) {
            mHidePurchaseOption = true;
        }

            // Stores the app version and increments the run counter. showQuitDialog reads the
            // counter to decide whether to offer rating.
            Utilities.storeAppVersionCodeAndRunCounter(mContext);

        // Premium users never get the consent flow or ads.
        if (!isPremiumPurchased()) {
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> showConsentForm(consentInformation),
                    this::onConsentError);

            // canRequestAds reflects consent saved in an earlier session, so ads can start without
            // waiting for the update. If the consent callback later calls startAds too, that call
            // does nothing.
            if (consentInformation.canRequestAds()) {
                startAds();
            }
        }

        // Must come after setContentView so the views exist.
        initUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        showMenuDialog();

        return false;
    }

    @Override
    protected void onDestroy() {
        // likeList is cleared on destroy. onResume refills it from preferences.
        super.onDestroy();

        likeList.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes the pending wait tick, so a paused activity does not go on to launch
        // ImagesActivity.
        hideWaitIndicator();

        setRotation(STOP);
    }

    /**
     * Restarts the rotation and stops MusicService if it is running. The favourites are reloaded
     * from preferences each time, so the like button shows what is stored.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setRotation(START);

        if (ServiceUtilities.MusicServiceRunning(this)) stopService(new Intent(MainActivity.this, MusicService.class));

        ArrayList list = LikeList.loadLikeListFromSharedPreferences(mContext);
        updateLikeList(list);
        // Safe to clear here because updateLikeList copied the entries.
        list.clear();

        setMuteButton();
    }

    /**
     * Decodes the background sampled to the screen metrics and loads the title. onStop releases
     * both, so bitmaps are held only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        int background = getResources().getIdentifier("nature_sounds", "drawable", getPackageName());
        ((CustomImageView)findViewById(R.id.bkg)).setImageDrawable(new RecyclingBitmapDrawable(getResources(),
                BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext, getResources(), background, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)));
        loadImages();

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseImages();
    }

    /**
     * Dropping the drawables lets their bitmaps be reclaimed while the activity is stopped or
     * being rebuilt.
     */
    protected void releaseImages() {
        ((CustomImageView)findViewById(R.id.bkg)).setImageDrawable(null);
        ((RecyclingImageView)findViewById(R.id.title)).setImageDrawable(null);
    }

    /**
     * The shared text is the app name, a blank line, and then the store link made from playAppUri
     * plus the package name.
     */
    public void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+"\n\n"+getString(R.string.playAppUri) + getPackageName());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.shareUsing)));
    }

    /**
     * The chosen index is stored as soon as an item is tapped. The OK button only closes the
     * dialog.
     */
    public void showFadingTimeDlg() {
        AlertDialog.Builder builder=Utilities.createThemedAlertDialog(mContext);
        builder.setTitle(getString(R.string.soundFadingTime));

        builder.setSingleChoiceItems(FadingTimeHelper.fadingTimeStr, FadingTimeHelper.restoreFadingTimeIndex(mContext), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                FadingTimeHelper.storeFadingTimeIndex(mContext, item);
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        Dialog dlg=builder.create();

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        dlg.setOwnerActivity(this);
        dlg.show();
    }

    /**
     * Menu items are identified by their image resource, not by their position. Removing the
     * remove-ads item therefore does not shift how the other entries are handled.
     */
    private void showMenuDialog() {
        final AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);
        final ListMenu menu=new ListMenu(mContext);
        MenuListAdapter adapter=new MenuListAdapter(mContext, R.layout.menu_list_item, menu);

        // The remove-ads entry is dropped when onCreate decided to hide the purchase option.
        if (mHidePurchaseOption) menu.removeItem(R.drawable.button_menu_removeads);

        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (menu.menuListArray.get(which).listItemImage) {
                    case R.drawable.button_menu_share:
                        shareApp();
                        break;
                    case R.drawable.button_menu_fading_time:
                        showFadingTimeDlg();
                        break;
                    case R.drawable.button_menu_clock_reminder:
                        showReminderDialog();
                        break;
                    case R.drawable.button_menu_language:
                        Utilities.showLanguageDialog(mContext, mLanguages);
                        break;
                    case R.drawable.button_menu_removeads:
                        startRemovingAds();
                        break;
                    case R.drawable.button_menu_battery_opt:
                        // The request to ignore battery optimizations exists only from API 23 up.
                        // On older versions this item does nothing. If no screen handles it, a
                        // toast appears.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow (6.0, API23)
                            try {
                                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } catch (Exception e) {
                                toastBottom(getString(R.string.otherIntentException), (byte) 1);
                            }
                        }
                        break;
                    case R.drawable.button_menu_message:
                        MainActivity.sendErrorReport(MainActivity.this, "");
                        break;
                    case R.drawable.button_menu_more_apps:
                        showOtherAppDialog();
                        break;
                    case R.drawable.button_menu_licences:
                        showLicenceInfo();
                        break;
                    case R.drawable.button_menu_like:
                        Utilities.storeRated(mContext);
                        startMarketPage(MainActivity.this, getPackageName());
                        break;
                    case R.drawable.button_menu_termofuse:
                        Utilities.showTermsOfUseDialog((Activity) mContext, privacyOptionsRequired);
                        break;
                    case R.drawable.button_menu_notifi_permission:
                        requestPostNotificationPermission();
                        break;
                }

                // The dialog closes after any choice. Its dismiss listener then refreshes the mute
                // button.
                dialog.dismiss();
            }
        });

        Dialog dlg=builder.create();

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setMuteButton();
            }
        });

        dlg.setOwnerActivity((Activity) mContext);
        dlg.show();
    }

    /**
     * The reminder needs notification permission. Without it, the permission is requested and no
     * dialog opens.
     */
    private void showReminderDialog() {
        if (Utilities.isPostNotificationAllowed(mContext)) {

            reminderDialog = new ReminderDialog(mContext);

            reminderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The field is cleared so initUI does not try to refresh a dialog that has
                    // closed.
                    reminderDialog = null;
                    setMuteButton();
                }
            });

            reminderDialog.setOwnerActivity((Activity) mContext);
            reminderDialog.show();
        } else {
            requestPostNotificationPermission();
        }
    }

    /**
     * The Gallery receives likeList, and the sounds are added by loadGallery at the computed
     * width. On dismiss, the gallery's like list is copied back and the like button updated before
     * the grid is destroyed.
     */
    public void showGalleryDialog() {
        AlertDialog.Builder dlgBuilder=Utilities.createThemedAlertDialog(mContext);

        View myview = ((Activity)mContext).getLayoutInflater().inflate(R.layout.gallery_dlg, null);
        dlgBuilder.setView(myview);
        dlgBuilder.setTitle(R.string.app_name);
        galleryDialog = dlgBuilder.create();

        int width=getDialogWidth();

        Gallery grid=new Gallery(mContext, myview, likeList);
        loadGallery(grid, width);

        galleryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateLikeList(grid.getLikeList());
                setMuteButton();
                grid.destroy();
            }
        });

        galleryDialog.setOwnerActivity((Activity)mContext);
        galleryDialog.show();
        // The width is applied after show(), once the dialog window exists. The height follows the
        // content.
        galleryDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds the text from the licences array with a leading newline, each entry followed by a
     * newline and a blank line between entries. For example, ["A","B"] gives "\nA\n\nB\n". The
     * banner is hidden while this modeless dialog is shown and restored when it is dismissed.
     */
    public void showLicenceInfo() {
        final Dialog dlg=new Dialog(mContext, R.style.quitDialogTheme);
        dlg.setContentView(((Activity)mContext).getLayoutInflater().inflate(R.layout.licence_info_dlg, null));

        ArrayList<String> licences=new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.licences)));
        String txt="\n";

        for(int i=0; i<licences.size(); i++) {
            txt+=""+licences.get(i)+"\n";
            if (i<licences.size()-1) txt+="\n";
        }
        licences.clear();

        ((TextView)dlg.findViewById(R.id.licence_txt1)).setText(String.format(Locale.ENGLISH,"%s",txt));
        dlg.findViewById(R.id.licenceOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        mModelessDialog=dlg;

        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mModelessDialog=null;
                setMuteButton();

                restoreAdMobBanner();
            }
        });

        mModelessDialog.setCanceledOnTouchOutside(false);
        mModelessDialog.setOwnerActivity((Activity)mContext);
        hideAdMobBanner();
        mModelessDialog.show();
    }

    /**
     * Tries the store link first and falls back to the web link. If neither resolves to an app, or
     * starting one throws, a toast is shown.
     */
    public void showOtherAppDialog() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppStore)));
        try {
            if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
            else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppUri)));
                if (intent.resolveActivity(getPackageManager())!=null) startActivity(intent);
                else toastBottom(getString(R.string.otherIntentException), (byte) 1);
            }
        } catch (Exception e) {
            CatchException.logException(e);
            toastBottom(getString(R.string.otherIntentException), (byte) 1);
        }
    }

    /**
     * Static so other BaseActivity screens can open the app's store page. It uses the same
     * store-then-web fallback as showOtherAppDialog.
     */
    public static void startMarketPage(BaseActivity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.playAppStore) + packageName));
        try {
            if (intent.resolveActivity(activity.getPackageManager()) != null) activity.startActivity(intent);
            else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.playAppUri) + packageName));
                if (intent.resolveActivity(activity.getPackageManager())!=null) activity.startActivity(intent);
                else activity.toastBottom(activity.getString(R.string.otherIntentException), (byte) 1);
            }
        } catch (Exception e) {
            CatchException.logException(e);
            activity.toastBottom(activity.getString(R.string.otherIntentException), (byte) 1);
        }
    }

    /**
     * The rating prompt is shown only if the app is not yet rated and has run at least twice. For
     * example, with runCnt 1 the prompt text and image are hidden, and the rate button becomes an
     * other-apps button.
     */
    public void showQuitDialog() {
        final Dialog dlg=new Dialog(mContext, R.style.quitDialogTheme);
        dlg.setContentView(((Activity)mContext).getLayoutInflater().inflate(R.layout.quit_dlg, null));

        Utilities.ReviewHolder rh=Utilities.getAppReviewData(mContext);

        if ((rh.rated)||(rh.runCnt<2)) {
            dlg.findViewById(R.id.quit_dlg_text1).setVisibility(View.GONE);
            dlg.findViewById(R.id.quit_dlg_image).setVisibility(View.GONE);
            ((TextView)dlg.findViewById(R.id.quit_dlg_text2)).setPadding(20, 20, 20, 20);
        }

        Button button = dlg.findViewById(R.id.quitDlgButtonYes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // Yes is the only path from the back key to finishing the activity.
                finish();
            }
        });

        button = dlg.findViewById(R.id.quitDlgButtonNo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });

        button=dlg.findViewById(R.id.quitDlgButtonRate);

        // Both the rate button and the image record the rating before opening the store page, so
        // the prompt is not shown again.
        if ((!rh.rated)&&(rh.runCnt>=2)) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.storeRated(mContext);
                    startMarketPage(MainActivity.this, getPackageName());
                }
            });
            dlg.findViewById(R.id.quit_dlg_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.storeRated(mContext);
                    startMarketPage(MainActivity.this, getPackageName());
                }
            });
        } else {
            button.setText(R.string.otherAppsTitle);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOtherAppDialog();
                }
            });
        }

        ImageView icon=dlg.findViewById(R.id.icon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtherAppDialog();
            }
        });

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setMuteButton();
            }
        });

        dlg.setCanceledOnTouchOutside(false);
        dlg.setOwnerActivity((Activity)mContext);
        // A failure to show the dialog is printed and otherwise ignored.
        try {
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If package info cannot be read, the version name stays "" and the code stays 0. The subject
     * is the sendErrorTitle format filled with the app name, version name, version code, country,
     * Android release, manufacturer and model. A toast appears if no app handles the mailto link.
     */
    public static void sendErrorReport(BaseActivity activity, String body) {
        String versionName = "";
        int versionCode = 0;

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        String androidVersion = android.os.Build.VERSION.RELEASE;
        String deviceModel = android.os.Build.MODEL;
        String deviceManufacturer = android.os.Build.MANUFACTURER;

        String text = String.format(activity.getString(R.string.sendErrorTitle),
                activity.getString(R.string.app_name), versionName, versionCode, LocaleManager.getSystemCountry(activity), androidVersion, deviceManufacturer, deviceModel);

        Intent mail = new Intent(Intent.ACTION_VIEW);
        mail.setData(Uri.parse("mailto:?subject=" + text + "&body=" + body + "&to=" + activity.getString(R.string.sendErrorEmail)));
        try {
            activity.startActivity(mail);
        } catch (ActivityNotFoundException ex) {
            activity.toastBottom(R.string.emailClientNotInstalledTxt, (byte) 1);
        }
    }

    /**
     * Passes the Remote Config ad settings to ImagesActivity, along with the current player
     * volume. The transition interstitial flag is always false here. Launching goes through
     * showInterstitialAndStartActivity with the IMAGES_ACTIVITY code.
     */
    public void startImagesActivity(int type, int position) {
        Intent intent = new Intent(getApplicationContext(),
                ImagesActivity.class);

        intent.putExtra("type", (byte) type);
        intent.putExtra("mPosition", position);
        intent.putExtra("playerVolume", mVolumeControl.getPlayerVolume(0));
        intent.putExtra("showTransInterstitial", false);
        intent.putExtra("showBannerAds", mShowBannerAds);
        intent.putExtra("changeSmartBannerToBanner", mChangeSmartBannerToBanner);
        intent.putExtra("changeSmartBannerToNativeBanner", mChangeSmartBannerToNativeBanner);
        intent.putExtra("showAdaptiveBanner", mShowAdaptiveBanner);
        intent.putExtra("bannerIdChoice", mBannerIdChoice);
        intent.putExtra("interstitialIdChoice", mInterstitialIdChoice);
        intent.putExtra("audioTrackBreakTimeMin", mAudioInterruptingTimeMin);

        showInterstitialAndStartActivity(intent, IMAGES_ACTIVITY);
    }

    /**
     * Does nothing if no wait has ever started, since the handler is still null. Otherwise it
     * removes the pending tick, hides the box and pauses the animation.
     */
    private void hideWaitIndicator() {
        if (waitHandler!=null) {
            waitHandler.removeCallbacks(waitRunnable);

            LottieAnimationView wait=findViewById(R.id.initializationWait);
            RelativeLayout box=findViewById(R.id.initializationWaitBox);
            box.setVisibility(View.GONE);
            wait.pauseAnimation();
        }
    }

    /**
     * Clicks that follow the last accepted click too closely are ignored. For non-premium users
     * online, the guard is INTERSTIT_WAIT_TIME_IN_SEC*1000; a wait of 5 s gives 5000 ms. In all
     * other cases it is 1000 ms.
     */
    private void startImagesWithAd(final int type, final int position) {
        long guardTime;

        if ((!isPremiumPurchased())&& com.medio.myutilities.Utilities.checkNetworkConnection(mContext)) {
            guardTime=INTERSTIT_WAIT_TIME_IN_SEC *1000L;
        }
            else {
            guardTime=1000;
        }

        if (SystemClock.elapsedRealtime()-lastClickTime<guardTime) return;
        lastClickTime =SystemClock.elapsedRealtime();

        pendingImagesType =type;
        pendingImagesPosition=position;

        LottieAnimationView wait=findViewById(R.id.initializationWait);
        RelativeLayout box=findViewById(R.id.initializationWaitBox);

        // Waits only when an interstitial could still arrive: the user is not premium, no
        // interstitial is loaded and the network is up. Otherwise the activity launches at once.
        if (!isPremiumPurchased() && (mInterstitial==null) && com.medio.myutilities.Utilities.checkNetworkConnection(mContext)) {
            if (waitHandler==null) {
                waitHandler = new Handler();
                waitRunnable=new Runnable() {
                    @Override
                    public void run() {
                        // With a wait of 3, the ticks leave 2, then 1, then 0. At 0 the countdown
                        // stops and the code falls through, even if no interstitial has arrived.
                        interstitialWaitLeft--;
                        if ((mInterstitial==null) && (interstitialWaitLeft>0)) {
                            // keep waiting for the interstitial
                            if (waitHandler.postDelayed(waitRunnable, 1000)) return;
                        } else if (!adsStarted.get() && (interstitialAttempts++ < 1)) {
                            // ads not initialized yet: only hide the indicator the first time
                            hideWaitIndicator();
                            return;
                        }

                        hideWaitIndicator();

                        startImagesActivity(pendingImagesType, pendingImagesPosition);
                    }
                };
            } else {
                // Cancels the tick left from an earlier wait, so only one countdown chain runs at
                // a time.
                waitHandler.removeCallbacks(waitRunnable);
            }

            // The countdown restarts from the full wait time on each accepted click.
            interstitialWaitLeft=INTERSTIT_WAIT_TIME_IN_SEC;
            wait.clearAnimation();
            wait.playAnimation();
            box.setVisibility(View.VISIBLE);

            // postDelayed returns false if the tick could not be queued. The activity then
            // launches right away instead of hanging behind the indicator.
            if (!waitHandler.postDelayed(waitRunnable, 1000)) {
                hideWaitIndicator();

                startImagesActivity(pendingImagesType, pendingImagesPosition);
            }
        } else {
            // Premium, offline, or interstitial already loaded: no wait is needed.
            hideWaitIndicator();

            startImagesActivity(pendingImagesType, pendingImagesPosition);
        }
    }
    /**
     * One listener serves every home-screen button and dispatches on the view id.
     */
    private View.OnClickListener buttonClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.mute:
                    mVolumeControl.controlSysVolume(0, false, true);
                    break;
                case R.id.button_zwierzeta:
                    startImagesWithAd(0,0);
                    break;
                case R.id.button_gallery:
                    showGalleryDialog();
                    break;
                case R.id.button_menu:
                    showMenuDialog();
                    break;
                case R.id.button_like:
                    // Type 99 is launched only when updateLikeButton finds at least one playable
                    // liked sound. Otherwise a toast says the list is empty.
                    if (updateLikeButton()) startImagesWithAd(99,0);
                    else toastBottom(R.string.like_list_empty, (byte) 3);
                    break;
                case R.id.button_share:
                    shareApp();
                    break;
                case R.id.button_reminder:
                    showReminderDialog();
                    break;
            }
        }
    };

    /**
     * Called when a sound is picked in the gallery. Dismissing the gallery runs its dismiss
     * listener, which writes the likes back before the field is cleared.
     */
    public void startImagesAndHideGallery(int startPos) {
        startImagesWithAd(0, startPos);

        if (galleryDialog!=null) {
            galleryDialog.dismiss();
            galleryDialog=null;
        }
    }
}
