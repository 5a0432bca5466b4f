/*
 * Fills Audio58459's track-info fields from media metadata and shows dialog 2 after removing
 * dialog 3. Title and description always come from the track; artist, album and year come from the
 * metadata, or are empty strings when it is null. It also resets the scroll offset, clears the
 * pending task and logs an analytics event.
 */
package com.prilezo.english;

final class MediaMetadataCallback2 implements MetadataCallback {
	final AudioItem track;
	final Audio58459 activity;

	MediaMetadataCallback2(Audio58459 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.trackInfoTitle = this.track.getTitle();
		if (metadata != null) {
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.track.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// With trackInfoTask cleared, a later cancel of the dialog finds no task to cancel.
		activity.trackInfoTask = null;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
