/*
 * Cancels the pending track-info task when the dialog is cancelled, clearing the task and its item
 * and removing dialog 3; with no pending task it does nothing.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
	final Audio58459 activity;

	CancelTaskListener2(Audio58459 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.removeDialog(3);
		}
	}
}
