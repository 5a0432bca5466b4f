/*
 * Forwards user drags on the seek bar to the audio service and mirrors the dragged position in the
 * current-time label.
 */
package com.prilezo.english;

import android.widget.SeekBar;

final class AudioSeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio58463 audio;

    AudioSeekBarListener2(Audio58463 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false and is skipped. Nothing happens
        // before the service is bound, and the label still updates when no seek is sent.
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
