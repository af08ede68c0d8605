package com.ralrelio.babysleepsounds;

/** Told by VolumeControl when the user changed the volume of a player (mute button or volume bar). */
public interface OnPlayerVolumeChangeListener {
    void onPlayerVolumeChangeListener(int index);
}
