/*
 * If a cache sync task exists when the dialog is cancelled, the task is cancelled with
 * cancel(true), progress is hidden, track info cleared and dialog 3 removed.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener {

	final Audio58465 activity;

	CancelTaskListener3(Audio58465 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.cacheSyncTask != null) {
			activity.cacheSyncTask.cancel(true);
			activity.hideProgress();
			activity.clearTrackInfo();
			activity.removeDialog(3);
		}
	}
}
