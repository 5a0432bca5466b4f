/*
 * Shows the track-info dialog for an item using only its title and description, with every
 * metadata field blank: dialog 3 is removed, fields reset, then dialog 2 shown and an error event
 * logged.
 */
package com.prilezo.english;

final class ErrorInfoRunnable implements Runnable {
	final Audio58465 activity;
	final AudioItem item;

	ErrorInfoRunnable(Audio58465 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.hideProgress();
		activity.trackTitle = item.getTitle();
		activity.metaTitle = "";
		activity.metaArtist = "";
		activity.metaAlbum = "";
		activity.trackDetails = "";
		activity.trackSubtitle = item.getDescription();

		// Runs after every field is set and before showDialog, so the dialog is built from these
		// values.
		activity.prepareTrackInfo();

		activity.dialogShowing = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
