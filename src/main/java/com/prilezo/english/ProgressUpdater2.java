/*
 * Copies the player position into Audio58459's seek bar and time label, then reposts
 * activity.progressRunnable one second later while the player is playing, so updates stop once
 * playback stops.
 */
package com.prilezo.english;

final class ProgressUpdater2 implements Runnable {
	final Audio58459 activity;

	ProgressUpdater2(Audio58459 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		String currentTime;
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				// A -1 position still goes to the seek bar, but the label shows 0:00 instead of a
				// formatted time.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
					activity.setCurrentTimeText(currentTime);
				} else {
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText("0:00");
				}
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
				}
			} else {
			}
		}
	}
}
