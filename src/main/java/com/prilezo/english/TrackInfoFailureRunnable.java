/*
 * Removes dialog 3 and shows a long toast that track info could not be obtained, leaving all
 * track-info fields unchanged.
 */
package com.prilezo.english;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio58459 activity;

	TrackInfoFailureRunnable(Audio58459 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
