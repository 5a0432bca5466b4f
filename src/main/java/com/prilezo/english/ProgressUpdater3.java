/*
 * Refreshes the progress bar and elapsed-time text from the service position and, while playback
 * continues, reposts itself every second through activity.progressUpdater, so the loop ends by
 * itself once playback stops.
 */
package com.prilezo.english;

final class ProgressUpdater3 implements Runnable {
	final Audio58465 activity;

	ProgressUpdater3(Audio58465 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (null != activity.service) {
			if (activity.progressBar != null) {
				int progress = activity.service.getPosition();
				// A position of -1 shows 0:00 instead of a formatted time.
				if (-1 != progress) {
					activity.progressBar.setProgress(progress);
					activity.setTimeText(Audio58465.formatTime(progress));
				}
				else {
					activity.progressBar.setProgress(progress);
					activity.setTimeText("0:00");
				}
				
				if (activity.service.isPlaying()) {
					// Post a message to update again a second later 
					activity.progressBar.postDelayed(activity.progressUpdater, 1000); 
				}
			}
			else {
				Audio58465.refreshControls();
			}
		}
	}
}
