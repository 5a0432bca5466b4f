/*
 * Runnable that copies the audio service position into Audio58456's seek bar and current-time
 * text, then re-posts owner.seekUpdate one second later while playback continues.
 */
package com.prilezo.english;

final class Audio58456ProgressTask implements Runnable {
    final Audio58456 owner;

    Audio58456ProgressTask(Audio58456 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        if (owner.audioService == null) return;
        if (owner.seekBar != null) {
            int position = owner.audioService.getPosition();
            // A position of -1 still goes to the seek bar, but the text shows 0:00 instead of a
            // formatted time.
            if (position != -1) {
                owner.seekBar.setProgress(position);
                Audio58456.setCurrentTime(owner, Audio58456.formatTime(position));
            }
            else {
                owner.seekBar.setProgress(position);
                Audio58456.setCurrentTime(owner, "0:00");
            }
            // Once the service stops playing, the one-second chain ends here.
            if (owner.audioService.isPlaying()) {
                owner.seekBar.postDelayed(owner.seekUpdate, 1000);
            }
        }
        else {
        }
    }
}
