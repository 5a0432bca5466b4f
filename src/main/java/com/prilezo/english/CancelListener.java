/*
 * Dialog cancel handler that clears the activity's dialogShowing flag so no dialog is treated as
 * open.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

	final Audio58465 activity;

	CancelListener(Audio58465 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.dialogShowing = false;
	}
}
