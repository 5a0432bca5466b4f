package com.prilezo.english;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Dialog 0 of every screen: the About box. */
final class DialogHelper {

	static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.about_text)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	/** The About text does not change between showings. */
	static void prepareDialog(Dialog dialog) {
	}
}
