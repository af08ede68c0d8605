package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The players that sound together for one main sound (see {@link PlayersGroupSettings}), each with
 * its current volume in percent. It can also take a break: once the group has played
 * {@link #setInterruptingTime(long)} minutes since {@link #start()}, the players are paused.
 */
public class GroupedAudioPlayers {
    private static final int FADE_STEPS = 10;
    private static final long FADE_MILLIS = 1000;

    /** One player of the group. */
    public static class GroupedPlayer {
        public final LoopedPlayer audioPlayer;
        public final int soundPos;
        /** Whether the player should sound; {@link #start()} starts only these. */
        public boolean play;
        /** Current volume in percent (0..100). */
        float volume;

        GroupedPlayer(LoopedPlayer audioPlayer, int soundPos, boolean play, float volume) {
            this.audioPlayer = audioPlayer;
            this.soundPos = soundPos;
            this.play = play;
            this.volume = volume;
        }

        void applyVolume() {
            audioPlayer.setVolume(volume / 100f);
        }
    }

    private final Context context;
    private final ArrayList<GroupedPlayer> players = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interruptingMillis = 0;
    private boolean breakArmed = false;
    private final Runnable breakRunnable = new Runnable() {
        @Override
        public void run() {
            breakArmed = false;
            pausePlayers();
        }
    };

    public GroupedAudioPlayers(Context context) {
        this.context = context;
    }

    /** Adds a player at {@code volume} percent; a null player counts as one that can't sound. */
    public void add(LoopedPlayer player, int volume, int soundPos, boolean play) {
        GroupedPlayer entry = new GroupedPlayer(player != null ? player : LoopedPlayer.create(context, 0, false),
                soundPos, play, Math.max(0, Math.min(100, volume)));
        entry.applyVolume();
        players.add(entry);
    }

    public int size() {
        return players.size();
    }

    public GroupedPlayer get(int i) {
        return players.get(i);
    }

    private boolean exists(int i) {
        return i >= 0 && i < players.size();
    }

    /** Starts every player that should play and arms the break timer. */
    public void start() {
        for (GroupedPlayer p : players) {
            if (p.play) {
                p.audioPlayer.start();
            }
        }
        if (interruptingMillis > 0 && !breakArmed && !players.isEmpty()) {
            breakArmed = true;
            handler.postDelayed(breakRunnable, interruptingMillis);
        }
    }

    private void disarmBreak() {
        handler.removeCallbacks(breakRunnable);
        breakArmed = false;
    }

    private void pausePlayers() {
        for (GroupedPlayer p : players) {
            p.audioPlayer.pause();
        }
    }

    public void pause() {
        disarmBreak();
        pausePlayers();
    }

    /** Stops all players (rewound, ready for a new {@link #start()}). */
    public void stop() {
        disarmBreak();
        for (GroupedPlayer p : players) {
            p.audioPlayer.stop();
        }
    }

    /** Pauses the players that should not play. */
    public void stopUnwantedPlayers() {
        for (GroupedPlayer p : players) {
            if (!p.play) {
                p.audioPlayer.pause();
            }
        }
    }

    /**
     * Empties the group at once. With {@code fadeOut} the released players are faded to silence
     * over about a second before they are released, else they are released right away.
     */
    public void release(boolean fadeOut) {
        disarmBreak();
        final ArrayList<GroupedPlayer> released = new ArrayList<>(players);
        players.clear();
        if (!fadeOut) {
            for (GroupedPlayer p : released) {
                p.audioPlayer.release();
            }
            return;
        }
        handler.post(new Runnable() {
            private int step = 0;

            @Override
            public void run() {
                step++;
                for (GroupedPlayer p : released) {
                    p.audioPlayer.setVolume(p.volume * (FADE_STEPS - step) / FADE_STEPS / 100f);
                }
                if (step < FADE_STEPS) {
                    handler.postDelayed(this, FADE_MILLIS / FADE_STEPS);
                } else {
                    for (GroupedPlayer p : released) {
                        p.audioPlayer.release();
                    }
                }
            }
        });
    }

    /** Sets every player to {@code percent}. */
    public void setVolume(int percent) {
        for (int i = 0; i < players.size(); i++) {
            setVolume(i, percent);
        }
    }

    /** Sets one player's volume in percent, clamped to 0..100. */
    public void setVolume(int player, float percent) {
        if (exists(player)) {
            GroupedPlayer p = players.get(player);
            p.volume = Math.max(0f, Math.min(100f, percent));
            p.applyVolume();
        }
    }

    /** One fade step: adds {@code step} to every player's volume (not below 0); 0 re-applies them. */
    public void updateVolume(float step) {
        for (GroupedPlayer p : players) {
            p.volume = Math.max(0f, p.volume + step);
            p.applyVolume();
        }
    }

    /** The loudest player's volume in percent. */
    public int getMaxPlayerVolume() {
        float max = 0;
        for (GroupedPlayer p : players) {
            max = Math.max(max, p.volume);
        }
        return (int) max;
    }

    /** Seconds left to the end of player i's track (0 when there is none). */
    public int getSecondsToEnd(int i) {
        if (!exists(i)) {
            return 0;
        }
        LoopedPlayer p = players.get(i).audioPlayer;
        return Math.max(0, p.getDuration() - p.getCurrentPosition()) / 1000;
    }

    /** Duration of player i's track in seconds (0 when there is none). */
    public int getTrackDuration(int i) {
        return exists(i) ? players.get(i).audioPlayer.getDuration() / 1000 : 0;
    }

    /**
     * The audio track break time: after {@code minutes} of playing since {@link #start()} the
     * players are paused; 0 = never.
     */
    public void setInterruptingTime(long minutes) {
        interruptingMillis = Math.max(0, minutes) * 60_000L;
        if (interruptingMillis == 0) {
            disarmBreak();
        }
    }
}
