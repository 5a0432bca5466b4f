/*
 * Moves the Audio58461 seek bar and time label to the service's playback position. While the
 * service is playing, it posts the activity's progressRunnable again after 1000 ms, which makes a
 * once-a-second update loop.
 */
package com.prilezo.english;

final class ProgressUpdateRunnable2 implements Runnable {

    final Audio58461 activity;

    ProgressUpdateRunnable2(final Audio58461 audio58461) {
        super();
        this.activity = audio58461;
    }

    @Override
    public final void run() {
        if(this.activity.audioService != null) {
            if(this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // -1 means no position: the bar gets -1, which a SeekBar clamps to 0, and the
                // label reads 0:00.
                if(position != -1) {
                    this.activity.seekBar.setProgress(position);
                    Audio58461 audio = this.activity;
                    String time = TimeFormatter.format(position);
                    audio.setCurrentTime(time);
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime("0:00");
                }

                // The loop stops by itself once playback stops, because the repost only happens
                // while isPlaying is true; with no service or no seek bar nothing is posted.
                if(this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000L);
                }
            } else {
            }
        }

    }
}
