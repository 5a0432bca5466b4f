package com.prilezo.english;

/**
 * Updates the seek bar and time label from the service position. It reposts itself every 1000 ms
 * only while playing.
 */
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
            // -1 means there is no position. The label shows 0:00, but the bar still receives -1.
            if (position != -1) {
                owner.seekBar.setProgress(position);
                Audio58456.access$5600(owner, Audio58456.access$3000(position));
            }
            else {
                owner.seekBar.setProgress(position);
                Audio58456.access$5600(owner, "0:00");
            }
            if (owner.audioService.isPlaying()) {
                owner.seekBar.postDelayed(owner.seekUpdate, 1000);
            }
        }
        else {
        }
    }
}
