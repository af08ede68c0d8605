package com.ralrelio.babysleepsounds;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

/**
 * The players' volumes and states of the current main sound, as the screens show and change them:
 * the mute button (player 0 = master volume), the volume bar popup and the player rows of
 * ImagesActivity. Every change persists through {@link PlayersGroupSettings}.
 */
public class VolumeControl {
    private final BaseActivity activity;
    private final PlayersGroupSettings settings;
    /** The sound screen using this control (null on the main screen). */
    private ImagesActivity imagesActivity = null;
    private OnPlayerVolumeChangeListener listener = null;
    private PopupWindow volumePopup = null;
    private SeekBar volumeBar = null;
    private int volumeBarPlayer = 0;

    /** Before {@link #reinit(int)} only player 0 (the master volume) exists. */
    public VolumeControl(BaseActivity activity) {
        this.activity = activity;
        this.settings = new PlayersGroupSettings(activity);
    }

    private boolean exists(int player) {
        return player >= 0 && player < settings.size();
    }

    /** Loads the players of main position {@code position}. */
    public void reinit(int position) {
        settings.loadPlayersSettings(position);
        if (!exists(volumeBarPlayer)) {
            hideVolumeControl();
        }
    }

    public int getPlayersCount() {
        return settings.size();
    }

    /** Volume 0..100 of the player (0 when there is no such player). */
    public int getPlayerVolume(int player) {
        return exists(player) ? settings.get(player).volume : 0;
    }

    /** Volume as played: players >= 1 follow the master volume of player 0. */
    public int getScaledPlayerVolume(int player) {
        return exists(player) ? settings.getScaledPlayerVolume(player) : 0;
    }

    /** Sets the volume (clamped to 0..100); player 0's is stored at once. */
    public void setPlayerVolume(int player, int volume) {
        if (!exists(player)) {
            return;
        }
        settings.get(player).volume = Math.max(0, Math.min(100, volume));
        if (player == 0) {
            settings.store(0);
        }
    }

    /** Stores the volume of an additional player (1..5). */
    public void storeAdditionalPlayerVolume(int player) {
        if (player >= 1 && exists(player)) {
            settings.store(player);
        }
    }

    public boolean isPlayerPlaying(int player) {
        return exists(player) && settings.get(player).play;
    }

    /** Additional position of the player's sound (the main position for players 0 and 1); -1 if none. */
    public int getPlayerSndPos(int player) {
        return exists(player) ? settings.get(player).soundPos : -1;
    }

    /** Switches an extra layer (player 2..5) on or off; players 0 and 1 always play. */
    public void changePlayerState(int player) {
        if (player >= 2 && exists(player)) {
            settings.get(player).play = !settings.get(player).play;
            settings.store(player);
        }
    }

    /** Gives an extra layer (player 2..5) another additional sound. */
    public void changePlayerSound(int player, int sndPos, int sndId) {
        if (player >= 2 && exists(player)) {
            settings.get(player).soundPos = sndPos;
            settings.get(player).soundId = sndId;
            settings.store(player);
        }
    }

    /** Refreshes what shows the player's volume (-1 = all players). */
    public void update(int player) {
        if (player == 0 || player == -1) {
            activity.setMuteButton();
        }
        syncVolumeBar(player);
    }

    private void syncVolumeBar(int player) {
        if (isVolumeBarShown() && (player == -1 || player == volumeBarPlayer)) {
            volumeBar.setProgress(getPlayerVolume(volumeBarPlayer));
        }
    }

    public void setImagesActivity(ImagesActivity imagesActivity) {
        this.imagesActivity = imagesActivity;
    }

    public void setOnPlayerVolumeChangeListener(OnPlayerVolumeChangeListener listener) {
        this.listener = listener;
    }

    private void volumeChanged(int player) {
        if (listener != null) {
            listener.onPlayerVolumeChangeListener(player);
        }
        activity.setMuteButton();
    }

    /**
     * The mute button: {@code toggleMute} mutes the player (remembering its volume) or restores
     * the remembered volume; {@code showVolumeBar} opens the volume bar of that player.
     */
    public void controlSysVolume(int player, boolean showVolumeBar, boolean toggleMute) {
        if (!exists(player)) {
            return;
        }
        if (toggleMute) {
            int volume = getPlayerVolume(player);
            if (volume > 0) {
                settings.storeVolumeBeforeMute(player, volume);
                setPlayerVolume(player, 0);
            } else {
                int before = settings.getVolumeBeforeMute(player);
                if (before <= 0) {
                    before = player == 0 ? PlayersGroupSettings.DEFAULT_MAIN_VOLUME : PlayersGroupSettings.DEFAULT_VOLUME;
                }
                setPlayerVolume(player, before);
            }
            storeAdditionalPlayerVolume(player);
            volumeChanged(player);
            syncVolumeBar(player);
        }
        if (showVolumeBar) {
            showVolumeBar(player);
        }
    }

    private void showVolumeBar(final int player) {
        hideVolumeControl();
        View anchor = activity.findViewById(R.id.mute);
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        volumeBarPlayer = player;
        volumeBar = new SeekBar(activity);
        volumeBar.setMax(100);
        volumeBar.setProgress(getPlayerVolume(player));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setPlayerVolume(player, progress);
                    volumeChanged(player);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                storeAdditionalPlayerVolume(player);
            }
        });
        int width = (int) (200 * activity.getResources().getDisplayMetrics().density);
        volumePopup = new PopupWindow(volumeBar, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        volumePopup.setBackgroundDrawable(new ColorDrawable(Color.argb(160, 0, 0, 0)));
        volumePopup.setOutsideTouchable(true);
        volumePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                volumePopup = null;
                volumeBar = null;
            }
        });
        volumePopup.showAsDropDown(anchor);
    }

    public boolean isVolumeBarShown() {
        return volumePopup != null && volumePopup.isShowing();
    }

    public void hideVolumeControl() {
        if (volumePopup != null) {
            volumePopup.dismiss();
        }
        volumePopup = null;
        volumeBar = null;
    }
}
