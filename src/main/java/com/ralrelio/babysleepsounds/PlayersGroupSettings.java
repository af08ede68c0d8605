package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The players of one main sound, persisted in "SYBpreferences".
 * Player 0 is the main sound (its volume is the global master volume, key "playerVolume");
 * player 1 is the main sound's first additional sound (soundPos == main position, always plays);
 * players 2..5 are extra layers the user picks, toggles and sets the volume of
 * (keys "player_&lt;p&gt;_&lt;i&gt;_snd", "_play", "_vol").
 */
public class PlayersGroupSettings {
    static final String KEY_VOLUME = "playerVolume";
    static final String KEY_VOLUME_BEFORE_MUTE = "playerVolumeBeforeMute";
    static final int DEFAULT_MAIN_VOLUME = 100;
    static final int DEFAULT_VOLUME = 50;
    static final int MAX_PLAYERS = 6;

    /** Settings of one player. */
    public static class PlayerSettings {
        public int soundPos, soundId;
        public boolean play;
        public int volume;

        PlayerSettings(int soundPos, int soundId, boolean play, int volume) {
            this.soundPos = soundPos;
            this.soundId = soundId;
            this.play = play;
            this.volume = volume;
        }
    }

    private final Context context;
    private final ArrayList<PlayerSettings> players = new ArrayList<>();
    private int position = -1;

    /** Holds player 0 only (master volume, no sound) until loadPlayersSettings is called. */
    public PlayersGroupSettings(Context context) {
        this.context = context;
        players.add(new PlayerSettings(-1, 0, true, prefs().getInt(KEY_VOLUME, DEFAULT_MAIN_VOLUME)));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private String key(int player, String suffix) {
        return "player_" + position + "_" + player + "_" + suffix;
    }

    /** Loads the players of main position {@code position}. */
    public void loadPlayersSettings(int position) {
        this.position = position;
        SharedPreferences prefs = prefs();
        String[] soundFiles = context.getResources().getStringArray(R.array.sound_files);
        int mainId = (position >= 0 && position < soundFiles.length)
                ? context.getResources().getIdentifier(soundFiles[position], "raw", context.getPackageName()) : 0;
        players.clear();
        players.add(new PlayerSettings(position, mainId, true, prefs.getInt(KEY_VOLUME, DEFAULT_MAIN_VOLUME)));

        int first = getFirstAdditionalPos(context, position);
        if (first == -1) {
            return;
        }
        players.add(new PlayerSettings(position, getAdditionalSoundId(context, first), true,
                prefs.getInt(key(1, "vol"), DEFAULT_VOLUME)));

        // default layers: the first additional positions other than the first additional
        int count = loadAdditionalFileNames(context).size();
        ArrayList<Integer> defaults = new ArrayList<>();
        for (int a = 0; a < count && defaults.size() < MAX_PLAYERS - 2; a++) {
            if (a != first) {
                defaults.add(a);
            }
        }
        for (int i = 2; i - 2 < defaults.size(); i++) {
            int snd = prefs.getInt(key(i, "snd"), defaults.get(i - 2));
            if (snd < 0 || snd >= count || snd == first) {
                snd = defaults.get(i - 2);
            }
            players.add(new PlayerSettings(snd, getAdditionalSoundId(context, snd),
                    prefs.getBoolean(key(i, "play"), false), prefs.getInt(key(i, "vol"), DEFAULT_VOLUME)));
        }
    }

    public int size() {
        return players.size();
    }

    public PlayerSettings get(int i) {
        return players.get(i);
    }

    /** Player 0: its volume; player i >= 1: volume_i * volume_0 / 100. */
    public int getScaledPlayerVolume(int i) {
        if (i == 0) {
            return players.get(0).volume;
        }
        return players.get(i).volume * players.get(0).volume / 100;
    }

    /** Stores player i: player 0 its (master) volume, player 1 its volume, players 2..5 all. */
    void store(int i) {
        PlayerSettings s = players.get(i);
        SharedPreferences.Editor edit = prefs().edit();
        if (i == 0) {
            edit.putInt(KEY_VOLUME, s.volume);
        } else {
            edit.putInt(key(i, "vol"), s.volume);
            if (i >= 2) {
                edit.putInt(key(i, "snd"), s.soundPos);
                edit.putBoolean(key(i, "play"), s.play);
            }
        }
        edit.apply();
    }

    /** The volume player i had before it was muted (0 when none was stored). */
    int getVolumeBeforeMute(int i) {
        return prefs().getInt(i == 0 ? KEY_VOLUME_BEFORE_MUTE : key(i, "volBeforeMute"), 0);
    }

    void storeVolumeBeforeMute(int i, int volume) {
        prefs().edit().putInt(i == 0 ? KEY_VOLUME_BEFORE_MUTE : key(i, "volBeforeMute"), volume).apply();
    }

    /** File names of the additional sounds (R.array.additional_sound_files). */
    public static ArrayList<String> loadAdditionalFileNames(Context context) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.additional_sound_files)));
    }

    private static int getAdditionalResId(Context context, int addPos, String type) {
        ArrayList<String> files = loadAdditionalFileNames(context);
        if (addPos < 0 || addPos >= files.size()) {
            return 0;
        }
        return context.getResources().getIdentifier("add_" + files.get(addPos), type, context.getPackageName());
    }

    /** Raw id of additional sound {@code addPos}; 0 when out of range. */
    public static int getAdditionalSoundId(Context context, int addPos) {
        return getAdditionalResId(context, addPos, "raw");
    }

    /** Drawable id of additional sound {@code addPos}; 0 when out of range. */
    public static int getAdditionalPhotoId(Context context, int addPos) {
        return getAdditionalResId(context, addPos, "drawable");
    }

    /** The additional position whose file equals the main sound's file; -1 if none. */
    public static int getFirstAdditionalPos(Context context, int mainPos) {
        String[] soundFiles = context.getResources().getStringArray(R.array.sound_files);
        if (mainPos < 0 || mainPos >= soundFiles.length) {
            return -1;
        }
        return loadAdditionalFileNames(context).indexOf(soundFiles[mainPos]);
    }
}
