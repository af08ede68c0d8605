/*
 * Runs the sound screen (ImagesActivity) together with MusicService under Robolectric and checks
 * playback, navigation, timers, the slideshow, extra sound rows and the notification. Each test
 * first seeds SharedPreferences and then calls open(). open() builds the service, creates the
 * activity, feeds the service the start intent the activity recorded, and only then resumes the
 * activity, so its bind reaches a service that already runs. tick() moves the main looper in whole
 * seconds to drive countdowns and fades. Assertions read views, the service's position, its
 * private players (through reflection) and the actions of the posted notification.
 */
package com.ralrelio.babysleepsounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagesActivityTest.HostActivityManager.class)
public class ImagesActivityTest {
    Application app;
    SharedPreferences prefs;
    /**
     * ac, a and sc are reassigned by open() and newService(). After sc.destroy(), newService()
     * must run before the screen can bind again.
     */
    ActivityController<ImagesActivity> ac;
    ImagesActivity a;
    ServiceController<MusicService> sc;

    /** As the system does, a started service is listed as running at once, before it is created. */
    @Implements(ActivityManager.class)
    public static class HostActivityManager extends ShadowActivityManager {
        /**
         * While a start intent is still queued, reports the service as running and stores that
         * list. Once startService() has drained the queue, it returns whatever running() last
         * stored; max is only passed on in that branch.
         */
        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int max) {
            Application app = RuntimeEnvironment.getApplication();
            return shadowOf(app).peekNextStartedService() != null ? running(app, true) : super.getRunningServices(max);
        }
    }

    /**
     * Puts a one-element list naming MusicService into the ActivityManager shadow (or an empty
     * list when on is false), so later lookups see the same state. For example, after sc.destroy()
     * the tests call running(app, false) so that the screen sees the service as gone.
     */
    static List<ActivityManager.RunningServiceInfo> running(Application app, boolean on) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MusicService.class);
        List<ActivityManager.RunningServiceInfo> l = on ? Collections.singletonList(info) : new ArrayList<>();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(l);
        return l;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Same preferences file the app reads; the keys seeded below are read by the screen and
        // the service when open() runs.
        prefs = app.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE);
        // Every MediaPlayer source reports a 3,600,000 ms duration and 0 ms preparation delay, so
        // players prepare at once and stay far from their end during the ticks.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    @After
    public void tearDown() {
        // Clears the purchases set by the premium tests, so the next test in the same process
        // starts without remove-ads.
        BillingClient.setPurchasesForTest(null);
    }

    /** The host's part: the service a start or a bind reaches. */
    void newService() {
        // create() runs before any start command. The binder from onBind is registered for
        // MusicService, so the activity's bindService receives it. open(Intent) does not call
        // this, so reopening keeps the same service instance.
        sc = Robolectric.buildService(MusicService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                sc.get().onBind(null));
    }

    /** The host runs the service the app started last (Robolectric lists the binds among the starts). */
    void startService() {
        Intent start = null;
        // Drains the whole queue and keeps the last intent. With the queue now empty,
        // HostActivityManager no longer reports the service as running, which is why running(app,
        // true) follows.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) start = next;
        // Delivers that intent with flags 0 and start id 1.
        sc.withIntent(start).startCommand(0, 1);
        running(app, true);
        // Runs whatever the start command posted to the main looper.
        tick(0);
    }

    ImagesActivity open(int pos, int type) {
        newService();
        // type is sent as a byte extra; the tests use 0 for plain order and 99 for the liked-only
        // mode.
        return open(new Intent(app, ImagesActivity.class).putExtra("mPosition", pos).putExtra("type", (byte) type));
    }

    /** The sound screen opened with this intent; it starts the service, which the host runs. */
    ImagesActivity open(Intent intent) {
        // Only create() at first: startService() reads the start intent the activity recorded
        // during creation, so start/resume must come after the host has run the service.
        ac = Robolectric.buildActivity(ImagesActivity.class, intent).create();
        startService();
        a = ac.start().resume().visible().get();
        tick(0);
        return a;
    }

    static void tick(int seconds) {
        // Runs the tasks due now, then advances the clock one second at a time. The last 100 ms
        // lets tasks due exactly at a second boundary run; for example, tick(10) moves about 10.1
        // s, and a 1:00:00 timer then reads 00:59:50s.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        tick(0);
    }

    /** Clicks next or previous; the service plays that position. */
    void go(int button, int position) {
        click(button);
        // Checks the service's position, not the screen, since the service decides what plays.
        assertEquals(position, sc.get().getmPosition());
    }

    boolean checked(int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    GroupedAudioPlayers players() {
        // Private field read by reflection. Index 0 is the main sound; indices 1 onward match the
        // extra rows used in these tests.
        return ReflectionHelpers.getField(sc.get(), "audioPlayers");
    }

    void setTime(int h, int m) {
        // Works on the most recent dialog, which must be the time prompt opened by the preceding
        // click.
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.timePickerHour)).setValue(h);
        ((NumberPicker) d.findViewById(R.id.timePickerMinute)).setValue(m);
        d.findViewById(R.id.promptDlgButtonSet).performClick();
        tick(0);
    }

    View row(int i, int id) {
        // Slot 0 is only padding so that i matches the row numbers 1 to 5; row(0, ...) is not
        // usable.
        int[] rows = {0, R.id.add_sound_1, R.id.add_sound_2, R.id.add_sound_3, R.id.add_sound_4, R.id.add_sound_5};
        return a.findViewById(rows[i]).findViewById(id);
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(31071973);
    }

    String actions() {
        StringBuilder sb = new StringBuilder();
        // Titles joined by single spaces and trimmed, for example "Timer15 Timer30 Timer60".
        for (Notification.Action action : notification().actions) {
            sb.append(action.title).append(' ');
        }
        return sb.toString().trim();
    }

    /** What a notification button sends (Robolectric's PendingIntents share the one Intent the service reuses). */
    void tap(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // A full second of looper time lets the receiver act and lets the timer text update, which
        // is why the timers read one second short, such as 00:14:59s.
        tick(1);
    }

    @Test
    public void playbackAndPlayPause() {
        // Main volume is 80, row 1 is at 40 % and row 2 is at 60 % and switched on.
        prefs.edit().putInt("playerVolume", 80).putInt("player_1_1_vol", 40)
                .putBoolean("player_1_2_play", true).putInt("player_1_2_vol", 60).apply();
        open(1, 0);
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        GroupedAudioPlayers g = players();
        LoopedPlayer main = g.get(0).audioPlayer;
        // Six players are created; only the main one and rows 1 and 2 play.
        assertEquals(6, g.size());
        // Expected volumes: the main sound is 80, row 1 is 40 % of 80 = 32, and row 2 is 60 % of
        // 80 = 48.
        float[] vol = {80, 32, 48};
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 3, g.get(i).audioPlayer.isPlaying());
            if (i < 3) assertEquals(vol[i], g.get(i).volume, 0.01);
        }
        click(R.id.playpause);
        assertTrue(a.findViewById(R.id.playpause).isSelected());
        // Pausing stops the service, which the host records as a stopped service.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Plays the host's part after a stop: the service is destroyed and no longer listed as
        // running.
        sc.destroy();
        running(app, false);
        assertFalse(main.isPlaying());
        newService();
        // Play starts the service again, so a fresh service must exist first and the new start
        // must then be run.
        click(R.id.playpause);
        startService();
        assertFalse(a.findViewById(R.id.playpause).isSelected());
        // Row 2 plays again from its saved preference.
        assertTrue(players().get(2).audioPlayer.isPlaying());
    }

    int shownPhoto() {
        MyImageSwitcher picture = (MyImageSwitcher) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
        BitmapDrawable d = (BitmapDrawable) ((ImageView) picture.getCurrentView()).getDrawable();
        // Resource id the current picture's bitmap was decoded from.
        return shadowOf(d.getBitmap()).getCreatedFromResId();
    }

    @Test
    public void nextPreviousWrapAndSkip() {
        // Position 4 is liked, and its row 2 is saved as playing.
        prefs.edit().putString("likeList", "4").putBoolean("player_4_2_play", true).apply();
        open(2, 0);
        assertEquals(R.drawable.heartbeat, shownPhoto());
        // Next from 2 lands on 4, not 3.
        go(R.id.buttonNext, 4);
        assertEquals(R.drawable.shush, shownPhoto());
        assertTrue(a.findViewById(R.id.like).isSelected());
        assertFalse(((ToggleButton) row(2, R.id.add_sound_button)).isChecked());
        // Row 1 follows the new main position.
        assertEquals(4, players().get(1).soundPos);
        assertTrue(players().get(2).audioPlayer.isPlaying());
        // Next from the last position wraps to 0; previous then wraps back to 4.
        go(R.id.buttonNext, 0);
        assertFalse(a.findViewById(R.id.like).isSelected());
        go(R.id.buttonPrevious, 4);
        go(R.id.buttonPrevious, 2);
    }

    @Test
    public void likedModeSkipsUnliked() {
        // Positions 0 and 2 are liked; type 99 below selects the liked-only order.
        prefs.edit().putString("likeList", "0,2").apply();
        open(1, 99); // an unliked start moves on to the next liked one
        assertEquals(2, sc.get().getmPosition());
        go(R.id.buttonNext, 0);
        // Previous from 2 reaches 0, and previous from 0 wraps to 2, skipping unliked 1.
        go(R.id.buttonPrevious, 2);
        go(R.id.buttonPrevious, 0);
    }

    @Test
    public void likeIsSavedAndRatingFollows() {
        // Reset by reflection so that a rating dialog shown by an earlier test in the same process
        // does not suppress this one.
        ReflectionHelpers.setStaticField(MyRatingDialog.class, "shownInThisProcess", false);
        // A run count of 3 is enough for a like to bring up the rating dialog.
        prefs.edit().putInt("runCounter", 3).apply();
        open(1, 0);
        click(R.id.like);
        assertTrue(a.findViewById(R.id.like).isSelected());
        assertEquals(Collections.singletonList(1), LikeList.loadLikeListFromSharedPreferences(app));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // A second click on like removes the like and empties the saved list.
        click(R.id.like);
        assertTrue(LikeList.loadLikeListFromSharedPreferences(app).isEmpty());
    }

    @Test
    public void sleepTimerFadesStopsAndFinishes() {
        FadingTimeHelper.storeFadingTimeIndex(app, 0); // the menu's 30 s
        open(1, 0);
        click(R.id.settimer);
        // One hour; after ten seconds the display reads 00:59:50s.
        setTime(1, 0);
        assertTrue(checked(R.id.settimer));
        tick(10);
        assertEquals("00:59:50s", text(R.id.timerView));
        // Clicking a running timer switches it off.
        click(R.id.settimer);
        assertFalse(checked(R.id.settimer));
        click(R.id.settimer);
        setTime(0, 1);
        tick(25);
        // At about 25 s of a one-minute timer, the 30 s fade has not started yet.
        assertEquals(100, players().get(0).volume, 0.01);
        tick(10);
        float v = players().get(0).volume;
        // About 5 s into the 30 s fade, so the volume lies between 70 and 90.
        assertTrue(v < 90 && v > 70);
        click(R.id.settimer);
        // Cancelling during the fade restores full volume.
        assertEquals(100, players().get(0).volume, 0.01);
        click(R.id.settimer);
        setTime(0, 1);
        // 61 s runs past the end: the screen finishes and the service stops itself with its
        // players silent.
        tick(61);
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertFalse(players().get(0).audioPlayer.isPlaying());
    }

    @Test
    public void slideshowMovesOn() {
        // Position 2 is liked, so the like button shows selected once the slideshow moves there.
        prefs.edit().putString("likeList", "2").apply();
        open(1, 0);
        click(R.id.slideshow);
        setTime(0, 1);
        assertTrue(checked(R.id.slideshow));
        // One minute of slideshow moves from position 1 to position 2; row 1 follows it.
        tick(61);
        assertEquals(2, sc.get().getmPosition());
        assertEquals(2, players().get(1).soundPos);
        assertTrue(a.findViewById(R.id.like).isSelected());
        click(R.id.slideshow);
        assertFalse(checked(R.id.slideshow));
        // Once switched off, 70 s pass without a change of position.
        tick(70);
        assertEquals(2, sc.get().getmPosition());
    }

    @Test
    public void extraSoundRows() {
        open(1, 0);
        // Row 1 shows no edit button.
        assertEquals(View.GONE, row(1, R.id.add_sound_edit).getVisibility());
        // Switching row 3 on saves its play flag and starts its player.
        row(3, R.id.add_sound_button).performClick();
        tick(0);
        assertTrue(prefs.getBoolean("player_1_3_play", false));
        assertTrue(players().get(3).audioPlayer.isPlaying());
        SeekBar bar = (SeekBar) row(3, R.id.add_sound_seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // setProgress alone reports fromUser false, so the listener is called by hand as a drag
        // would call it; saving happens on stop of tracking.
        bar.setProgress(20);
        l.onProgressChanged(bar, 20, true);
        l.onStopTrackingTouch(bar);
        assertEquals(20, prefs.getInt("player_1_3_vol", 0));
        assertEquals(20, players().get(3).volume, 0.01);
        row(3, R.id.add_sound_edit).performClick();
        tick(0);
        Dialog d = ShadowDialog.getLatestDialog();
        GridView grid = d.findViewById(R.id.add_sounds_list);
        StringBuilder names = new StringBuilder();
        View item = null;
        // Every item view is built; item keeps the last one for the click below.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            item = grid.getAdapter().getView(i, null, grid);
            names.append(((TextView) item.findViewById(R.id.addSoundListItemName)).getText()).append(',');
        }
        assertEquals("Birds,Fan,Heartbeat,Rain,Shush,", names.toString()); // all but the main sound's own
        item.performClick();
        tick(0);
        assertFalse(d.isShowing());
        // The last item in the list saves sound index 3 for row 3 and switches its player to it.
        assertEquals(3, prefs.getInt("player_1_3_snd", -1));
        assertEquals(3, players().get(3).soundPos);
        SlidingUpPanelLayout panel = a.findViewById(R.id.addSoundsSlideLayout);
        // The down arrow expands the panel, and the top arrow appears to collapse it again.
        click(R.id.add_sounds_button_arrow_down);
        settle(panel);
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_sounds_button_arrow_top).getVisibility());
        click(R.id.add_sounds_button_arrow_top);
        settle(panel);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
    }

    /** The frames a screen would draw while the panel slides. */
    static void settle(View v) {
        // 60 frames of 16 ms, about a second; computeScroll advances the panel's slide on each
        // frame.
        for (int k = 0; k < 60; k++) {
            v.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void tapOnPicture() {
        open(1, 0);
        View picture = ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
        assertTrue(picture instanceof MyImageSwitcher);
        // Shows the volume bar so that the first tap has something to hide.
        a.mVolumeControl.controlSysVolume(0, true, false);
        assertTrue(a.mVolumeControl.isVolumeBarShown());
        // With the bar shown, a tap only hides it and leaves like visible; later taps toggle
        // like's visibility.
        picture.performClick();
        assertFalse(a.mVolumeControl.isVolumeBarShown());
        assertEquals(View.VISIBLE, a.findViewById(R.id.like).getVisibility());
        picture.performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.like).getVisibility());
        picture.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.like).getVisibility());
    }

    @Test
    public void freeNotificationTimers() throws Exception {
        open(1, 0);
        assertEquals("Timer15 Timer30 Timer60", actions());
        // Home, then a tap on the notification: the sound screen opens again and starts the running service once more
        ac.pause().stop();
        // The saved intent reopens the screen, and startService() delivers it to the same service
        // again.
        open(shadowOf(notification().contentIntent).getSavedIntent());
        assertEquals("Timer15 Timer30 Timer60", actions());
        // action6 starts a 15-minute timer; action4 starts a 60-minute one, and a second action4
        // switches it off.
        tap("action6");
        assertTrue(checked(R.id.settimer));
        assertEquals("00:14:59s", text(R.id.timerView));
        tap("action4");
        assertEquals("00:59:59s", text(R.id.timerView));
        tap("action4");
        assertFalse(checked(R.id.settimer));
        // remove-ads bought meanwhile: the screen opened again restarts the service as premium, whose buttons work
        ac.pause().stop();
        // Purchase JSON carries only the product id here.
        BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("{\"productId\":\"remove_ads\"}", "")));
        open(shadowOf(notification().contentIntent).getSavedIntent());
        // As premium, the notification drops Timer15 and adds previous, stop and next.
        assertEquals("Timer30 Timer60 Previous Stop Next", actions());
        tap("action3");
        assertEquals(2, sc.get().getmPosition());
    }

    @Test
    public void premiumNotificationAndSession() throws Exception {
        BillingClient.setPurchasesForTest(Collections.singletonList(
                new Purchase("{\"productId\":\"remove_ads\"}", "")));
        open(1, 0);
        assertEquals("Timer30 Timer60 Previous Stop Next", actions());
        // action3 moves to the next position, action1 to the previous one and action5 sets 30
        // minutes.
        tap("action3");
        assertEquals(2, sc.get().getmPosition());
        tap("action1");
        assertEquals(1, sc.get().getmPosition());
        tap("action5");
        assertEquals("00:29:59s", text(R.id.timerView));
        // what the media session hands on from a controller (lock screen, headset)
        MediaSessionCompat.Callback session = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(ReflectionHelpers.getField(sc.get(), "mediaSession"), "mImpl"), "getCallback");
        session.onSkipToNext();
        tick(1);
        assertEquals(2, sc.get().getmPosition());
        session.onSkipToPrevious();
        tick(1);
        assertEquals(1, sc.get().getmPosition());
        // Custom action names match the notification's broadcast actions; action4 sets 60 minutes.
        session.onCustomAction("action4", null);
        tick(1);
        assertEquals("00:59:59s", text(R.id.timerView));
        // action2 finishes the screen and stops the service.
        tap("action2");
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test
    public void additionalSoundsListInArrayOrder() {
        // Built on the opened screen, which also serves getAdditionalPhotoId below.
        AdditionalSoundsListAdapter adapter = new AdditionalSoundsListAdapter(open(1, 0), R.layout.add_sounds_list_item);
        String[] names = app.getResources().getStringArray(R.array.additional_sounds);
        assertEquals(names.length, adapter.getCount());
        for (int i = 0; i < names.length; i++) {
            View item = adapter.getView(i, null, null);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.addSoundListItemName)).getText().toString());
            ImageView image = item.findViewById(R.id.addSoundListItemImage);
            // Each item's image is decoded from the resource that the screen maps to the same
            // index.
            assertEquals(a.getAdditionalPhotoId(i), shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        assertEquals(R.drawable.add_birds, a.getAdditionalPhotoId(5));
    }

    @Test
    public void backStopsAndReturnsVolume() {
        prefs.edit().putInt("playerVolume", 70).apply();
        open(1, 0);
        // Back finishes the screen, returns the main volume (70) as a result extra and stops the
        // service.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(70, shadowOf(a).getResultIntent().getIntExtra("playerVolume", 0));
        assertNotNull(shadowOf(app).getNextStoppedService());
        // After pause, the remote control client still holds its artwork and media session.
        ac.pause();
        Object client = a.remoteControlClient.getActualRemoteControlClientObject();
        assertNotNull(ReflectionHelpers.getField(client, "mOriginalArtwork"));
        assertNotNull(ReflectionHelpers.callInstanceMethod(client, "getMediaSession"));
    }
}
