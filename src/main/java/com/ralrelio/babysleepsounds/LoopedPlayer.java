package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A MediaPlayer for one raw sound, looping when asked. When the platform cannot create the player
 * it holds none: every call then does nothing and {@link #isPlaying()} is false.
 */
public class LoopedPlayer {
    private MediaPlayer player;

    private LoopedPlayer(MediaPlayer player) {
        this.player = player;
    }

    public static LoopedPlayer create(Context context, int rawResId, boolean loop) {
        MediaPlayer mediaPlayer = rawResId != 0 ? MediaPlayer.create(context, rawResId) : null;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(loop);
        }
        return new LoopedPlayer(mediaPlayer);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    /** Pauses and rewinds to the start, so a later {@link #start()} plays from the beginning. */
    public void stop() {
        pause();
        if (player != null) {
            player.seekTo(0);
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Volume 0..1 on both channels. */
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    /** Duration in ms; 0 when there is no player. */
    public int getDuration() {
        return player != null ? Math.max(0, player.getDuration()) : 0;
    }

    /** Playback position in ms; 0 when there is no player. */
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }
}
