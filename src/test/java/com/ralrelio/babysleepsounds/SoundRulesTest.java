/*
 * Checks two rules without playing audio. The first is the order in which the extra-sound choice
 * list maps its rows to sound positions. The second is how PlayersGroupSettings builds a sound's
 * player list from stored preferences and scales volumes by the main player volume.
 */
package com.ralrelio.babysleepsounds;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The display order of the extra sounds' choice and the stored settings of a sound's players. */
@RunWith(RobolectricTestRunner.class)
public class SoundRulesTest {
    @Test
    public void choiceSkipsTheMainSoundsOwn() {
        ImagesActivity a = Robolectric.buildActivity(ImagesActivity.class).create().get();
        AddSoundsChoiceDialog d = new AddSoundsChoiceDialog(a, 0, 2, 1);
        // by name: Birds 5, Fan 4, Heartbeat 2, Ocean waves 1, Rain 0, Shush 3
        assertOrder(d.new AdditionalSoundsListAdapter(a, R.layout.add_sounds_list_item, 1), 1, 5, 4, 2, 0, 3);
        assertOrder(d.new AdditionalSoundsListAdapter(a, R.layout.add_sounds_list_item, 5), 5, 4, 2, 1, 0, 3);
        assertOrder(d.new AdditionalSoundsListAdapter(a, R.layout.add_sounds_list_item, 3), 3, 5, 4, 2, 1, 0);
        // With -1 (no current sound), row 0 is -1 and all six sounds follow in name order.
        assertOrder(d.new AdditionalSoundsListAdapter(a, R.layout.add_sounds_list_item, -1), -1, 5, 4, 2, 1, 0, 3);
    }

    static void assertOrder(AddSoundsChoiceDialog.AdditionalSoundsListAdapter adapter, int current, int... expected) {
        for (int i = 0; i < expected.length; i++) {
            // Checks each row index i against its expected sound position for the given current
            // sound.
            assertEquals(expected[i], adapter.getSwitchedPositionWithJump(i, current));
        }
    }

    @Test
    public void storedPlayerSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Player 0's volume comes from playerVolume; for the other players, keys are named
        // player_<slot>_<index>_<field>.
        app.getSharedPreferences("SYBpreferences", Context.MODE_PRIVATE).edit().putInt("playerVolume", 80)
                .putInt("player_0_1_vol", 30).putInt("player_0_2_snd", 5).putBoolean("player_0_2_play", true)
                .putInt("player_0_2_vol", 40).putInt("player_0_3_snd", 0).apply();
        PlayersGroupSettings s = new PlayersGroupSettings(app);
        s.loadPlayersSettings(0);
        assertEquals(6, s.size());
        int[][] expected = { // soundPos, soundId, play, volume, scaled
                {0, R.raw.rain, 1, 80, 80}, {0, R.raw.add_rain, 1, 30, 24}, {5, R.raw.add_birds, 1, 40, 32},
                {2, R.raw.add_heartbeat, 0, 50, 40}, {3, R.raw.add_shush, 0, 50, 40}, {4, R.raw.add_fan, 0, 50, 40}};
        for (int i = 0; i < 6; i++) {
            PlayersGroupSettings.PlayerSettings p = s.get(i);
            assertArrayEquals(expected[i], new int[]{p.soundPos, p.soundId, p.play ? 1 : 0, p.volume, s.getScaledPlayerVolume(i)});
        }
        s.loadPlayersSettings(3); // the "--" slot has no sound of its own to layer
        assertEquals(1, s.size());
    }
}
