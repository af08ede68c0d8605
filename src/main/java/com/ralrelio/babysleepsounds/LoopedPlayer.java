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
        MediaPlayer mediaPlayer = null;
        if (rawResId != 0) {
            try {
                mediaPlayer = MediaPlayer.create(context, rawResId);
                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(loop);
                }
            } catch (RuntimeException e) {
                mediaPlayer = null;
            }
        }
        return new LoopedPlayer(mediaPlayer);
    }

    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void start() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (IllegalStateException e) {
            // the player is in an error state: stay silent
        }
    }

    public void pause() {
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            // nothing to pause
        }
    }

    /** Pauses and rewinds to the start, so a later {@link #start()} plays from the beginning. */
    public void stop() {
        pause();
        try {
            if (player != null) {
                player.seekTo(0);
            }
        } catch (IllegalStateException e) {
            // nothing to rewind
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
        try {
            if (player != null) {
                player.setVolume(volume, volume);
            }
        } catch (IllegalStateException e) {
            // released or in an error state
        }
    }

    /** Duration in ms; 0 when there is no player. */
    public int getDuration() {
        try {
            return player != null ? Math.max(0, player.getDuration()) : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /** Playback position in ms; 0 when there is no player. */
    public int getCurrentPosition() {
        try {
            return player != null ? player.getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }
}
