/*
 * Turns user drags of a seek bar into seeks on the Audio58457's audio service, and keeps the
 * elapsed-time label in step with the thumb.
 */
package com.prilezo.english;

import android.widget.SeekBar;

final class AudioSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio58457 audio;

    AudioSeekBarListener(Audio58457 a)
    {
        audio = a;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser)
    {
        // setProgress calls made from code report fromuser false and are ignored here, so they
        // never send a seek back into the service.
        if (fromuser)
        {
            if (null != audio.audioService)
            {
                // When isPlaylistPlaying is false no seek is sent, but the label still follows the
                // thumb.
                if (audio.isPlaylistPlaying())
                {
                    audio.audioService.seekTo(progress);
                }

                audio.setCurrentTimeText(TimeFormatter.format(progress));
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
