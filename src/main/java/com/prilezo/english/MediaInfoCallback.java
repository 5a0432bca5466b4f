/*
 * Turns metadata delivered for one item into the activity's track-info dialog: dialog 3 is
 * removed, fields filled, prepareTrackInfo run, then dialog 2 shown and an event logged.
 */
package com.prilezo.english;

/**
 * Shows track info built from media metadata: artist, album and year.
 */
final class MediaInfoCallback implements MetadataCallback {
	final Audio58465 activity;
	final AudioItem item;

	MediaInfoCallback(Audio58465 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		
		activity.trackTitle = item.getTitle();

		if (metadata != null) {
			// The three metadata values land in metaTitle, metaArtist and metaAlbum in that order,
			// artist first; null metadata leaves all three empty.
			activity.metaTitle = metadata.getArtist();
			activity.metaArtist = metadata.getAlbum();
			activity.metaAlbum = metadata.getYear();
		}
		else {
			activity.metaTitle = "";
			activity.metaArtist = "";
			activity.metaAlbum = "";
		}

		activity.trackDetails = "";
		activity.trackSubtitle = item.getDescription();

		activity.prepareTrackInfo();

		activity.dialogShowing = true;
		activity.hideProgress();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
