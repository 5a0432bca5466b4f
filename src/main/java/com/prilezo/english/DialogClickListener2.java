/*
 * Clears the activity's showingTrackInfo flag on a click of any button of the attached dialog,
 * whatever which is.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
	final Audio58459 activity;

	DialogClickListener2(Audio58459 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
