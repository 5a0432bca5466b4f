/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.prilezo.english;

import android.widget.Toast;

final class TrackInfoErrorToast2 implements Runnable {

	final Audio58465 activity;

	TrackInfoErrorToast2(Audio58465 activity) {
		this.activity = activity;
	}

	public final void run() {
		activity.removeDialog(3);
		final Toast t = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
}
