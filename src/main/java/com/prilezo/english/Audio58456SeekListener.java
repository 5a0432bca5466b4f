/*
 * Seek bar listener that acts only on user changes while a service is connected. It seeks when
 * this playlist is the one playing, and updates the time text.
 */
package com.prilezo.english;

import android.widget.SeekBar;

final class Audio58456SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio58456 owner;

    Audio58456SeekListener(Audio58456 activity) {
        owner = activity;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean isChanged) {
        // Programmatic setProgress calls arrive with isChanged false and are ignored, so redrawing
        // the bar never seeks.
        if (isChanged && owner.audioService != null) {
            if (owner.isPlayingCurrentPlaylist()) {
                owner.audioService.seekTo(progress);
            }
            Audio58456.setCurrentTime(owner, Audio58456.formatTime(progress));
        }
    }
}
