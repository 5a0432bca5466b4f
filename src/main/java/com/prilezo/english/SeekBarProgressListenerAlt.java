/*
 * Handles user drags of the seek bar in Audio58461: the service seeks only when
 * isServicePlayingPlaylist holds, while the time label follows the thumb either way.
 */
package com.prilezo.english;

import android.widget.SeekBar;

final class SeekBarProgressListenerAlt implements SeekBar.OnSeekBarChangeListener {

    final Audio58461 activity;

    SeekBarProgressListenerAlt(final Audio58461 audio58461) {
        super();
        this.activity = audio58461;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Progress set by code, as in ProgressUpdateRunnable2, arrives with fromUser false and is
        // ignored, so those updates never trigger a seek.
        if(fromUser && this.activity.audioService != null) {
            if(this.activity.isServicePlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }

            Audio58461 audio = this.activity;
            String time = TimeFormatter.format(progress);
            audio.setCurrentTime(time);
        }

    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {}
}
