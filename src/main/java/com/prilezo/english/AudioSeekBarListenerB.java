/*
 * Turns user drags of a seek bar into seeks on the Audio58458's audio service, and shows the
 * dragged position in the time label through Audio58458.getDuration.
 */
package com.prilezo.english;

import android.widget.SeekBar;

final class AudioSeekBarListenerB implements SeekBar.OnSeekBarChangeListener
{
    final Audio58458 audio;

    AudioSeekBarListenerB(Audio58458 a)
    {
        audio = a;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser)
    {
        // Progress set from code reports fromuser false and is ignored, so it never causes a seek.
        if (fromuser)
        {
            if (null != audio.audioService)
            {
                // When isPlaylistPlaying is false no seek is sent, but the time label is still
                // updated.
                if (audio.isPlaylistPlaying())
                {
                    audio.audioService.seekTo(progress);
                }

                audio.setCurrentTimeText(Audio58458.getDuration(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
        // nothing to do here
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
        // nothing to do here
    }
}
