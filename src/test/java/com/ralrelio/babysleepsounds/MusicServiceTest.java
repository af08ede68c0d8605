/*
 * Runs one MusicService under Robolectric and checks it through its public calls and through the
 * private audioPlayers group, which it reads by reflection. setUp creates and starts the service.
 * Each test then calls start to load a group of players and drives focus changes, the timer,
 * volumes or sound switching. ImagesActivityTest.tick advances the timer between assertions. Every
 * player check reads g, so it depends on the field name audioPlayers.
 */
package com.ralrelio.babysleepsounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MusicService on its own: focus, fading, the sleep timer's end, sound switching and timer texts. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    Application app;
    MusicService svc;
    GroupedAudioPlayers g;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a one-hour duration and no preparation delay, so players are
        // prepared at once and never reach their end during a test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        svc = Robolectric.buildService(MusicService.class, new Intent(app, MusicService.class))
                .create().startCommand(0, 1).get();
        g = ReflectionHelpers.getField(svc, "audioPlayers");
    }

    /**
     * The varargs are per-sound flags, where 1 marks a chosen sound, as the switching test shows;
     * the timer tests below treat the fade window as 60 s.
     */
    void start(int pos, Integer... sounds) {
        svc.start(pos, new ArrayList<>(Arrays.asList(sounds)), 0, 60);
    }

    @Test
    public void transientFocusLossPausesAndGainResumes() {
        start(1, 1, 1, 1, 0, 1);
        // The listener comes from the focus request the service made in start, so calling it
        // directly stands for the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        assertTrue(g.get(0).audioPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(g.get(0).audioPlayer.isPlaying());
        assertFalse(g.get(1).audioPlayer.isPlaying());
        start(1, 1, 1, 1, 0, 1); // a bind while the focus is away does not start it
        assertFalse(g.get(0).audioPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(g.get(0).audioPlayer.isPlaying());
        assertTrue(g.get(1).audioPlayer.isPlaying());
    }

    @Test
    public void shortTimerFadesEveryTickAndStopsAtTheEnd() {
        start(1, 1, 1, 1, 0, 1); // volumes 100 and 50
        svc.setTimer(10);        // shorter than the 60 s fade: fades at once, 10 per tick
        ImagesActivityTest.tick(1);
        // Player 1 drops by the same 10 as player 0, from 50 to 40, not by a share of its own
        // volume.
        assertEquals(90, g.get(0).volume, 0.01);
        assertEquals(40, g.get(1).volume, 0.01);
        ImagesActivityTest.tick(4);
        assertEquals(50, g.get(0).volume, 0.01);
        svc.setVolume(0, 100); // a volume change keeps the fade made so far
        assertEquals(50, g.get(0).volume, 0.01);
        ImagesActivityTest.tick(1);
        assertEquals(0, g.get(1).volume, 0.01);
        assertFalse(shadowOf(svc).isStoppedBySelf());
        ImagesActivityTest.tick(4);
        assertEquals(0, g.get(0).volume, 0.01);
        assertFalse(g.get(0).audioPlayer.isPlaying());
        // After ten ticks the timer has run out: volume 0, playback stopped, stopSelf called, and
        // the last broadcast carries forceStop true.
        assertTrue(shadowOf(svc).isStoppedBySelf());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("forceStop", false));
    }

    @Test
    public void longTimerStartsFadingAtTheFadingTime() {
        start(1, 1, 1, 1, 0, 1);
        svc.setTimer(100); // fade window 60 s
        ImagesActivityTest.tick(40);
        assertEquals(100, g.get(0).volume, 0.01);
        ImagesActivityTest.tick(1);
        // With 100 s set, the volume stays unchanged for 40 ticks; the first step is the volume
        // divided by the 60 s window, 100 / 60, about 1.67.
        assertEquals(100 - 100 / 60f, g.get(0).volume, 0.01);
        // Timer 0 cancels the countdown, so 70 more ticks leave the restored volume and playback
        // untouched.
        svc.setTimer(0);
        svc.restoreDefaultVolumes();
        ImagesActivityTest.tick(70);
        assertEquals(100, g.get(0).volume, 0.01);
        assertTrue(g.get(0).audioPlayer.isPlaying());
    }

    @Test
    public void switchingSkipsUnselectedAndWraps() {
        start(1, 0, 1, 0, 0, 1); // liked mode: only 1 and 4
        // Of the flags 0,1,0,0,1 only positions 1 and 4 count: next goes from 1 to 4 and then
        // wraps to 1, and previous wraps back to 4.
        assertTrue(svc.moveToNextSound());
        assertEquals(4, svc.getmPosition());
        assertTrue(svc.moveToNextSound());
        assertEquals(1, svc.getmPosition());
        assertTrue(svc.moveToPreviousSound());
        assertEquals(4, svc.getmPosition());
        ImagesActivityTest.tick(1); // the switch is played on the next tick
        assertEquals(4, g.get(0).soundPos);
        assertEquals(4, g.get(1).soundPos);
        start(4, 0, 0, 0, 0, 1);
        // With a single chosen sound, both moves report false and the position stays at 4.
        assertFalse(svc.moveToNextSound());
        assertFalse(svc.moveToPreviousSound());
        assertEquals(4, svc.getmPosition());
    }

    @Test
    public void timerText() {
        assertEquals("00:00:00s", MusicService.timerToString(0));
        // 3725 s is 1 h, 2 min and 5 s; 90059 s shows 25 hours, so hours are not wrapped at 24.
        assertEquals("01:02:05s", MusicService.timerToString(3725));
        assertEquals("25:00:59s", MusicService.timerToString(90059));
    }
}
