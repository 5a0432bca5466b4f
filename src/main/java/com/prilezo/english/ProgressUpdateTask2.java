/*
 * Moves the seek bar and time label to the service's playback position and reposts itself every
 * second while the service is playing.
 */
package com.prilezo.english;

final class ProgressUpdateTask2 implements Runnable {
    final Audio58464 audio;

    ProgressUpdateTask2(Audio58464 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int position = audio.audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted time.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime(Audio58464.formatTime(position));
                } else {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime("0:00");
                }
                // Once playback stops or pauses no repost is made, so the updater must be posted
                // again from elsewhere to resume.
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekBarUpdater, 1000L);
                }
            } else {
                Audio58464.syncPlaybackState();
            }
        }
    }
}
