/*
 * Runnable that copies the audio service position into Audio58457's seek bar and time text, then
 * re-posts positionUpdater one second later while the service is playing.
 */
package com.prilezo.english;

final class Audio58457ProgressTask implements Runnable {
    final Audio58457 owner;

    Audio58457ProgressTask(Audio58457 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        if (owner.audioService == null) return;
        if (owner.seekBar != null) {
            int position = owner.audioService.getPosition();
            // For -1 the seek bar still receives -1, but the text shows 0:00 instead of a
            // TimeFormatter result.
            if (position != -1) {
                owner.seekBar.setProgress(position);
                owner.setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                owner.seekBar.setProgress(position);
                owner.setCurrentTimeText("0:00");
            }
            // When playback stops, the one-second chain ends.
            if (owner.audioService.isPlaying()) {
                owner.seekBar.postDelayed(owner.positionUpdater, 1000);
            }
        }
        else {
        }
    }
}
