/*
 * Dialog button handler that only clears the activity's dialogShowing flag, whichever button was
 * pressed.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class ClickListener implements DialogInterface.OnClickListener {

	final Audio58465 activity;

	ClickListener(Audio58465 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.dialogShowing = false;
	}
}
