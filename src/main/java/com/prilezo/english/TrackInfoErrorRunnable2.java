/*
 * Shows the track-info dialog with only the track's title and description when fetching details
 * fails: it removes dialog 3, clears the pending task and item, empties the artist, album, year
 * and trackInfoShoutcast fields, resets scroll, sets showingTrackInfo, shows dialog 2 and logs an
 * analytics event.
 */
package com.prilezo.english;

final class TrackInfoErrorRunnable2 implements Runnable {
	final AudioItem track;
	final Audio58459 activity;

	TrackInfoErrorRunnable2(Audio58459 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = this.track.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.track.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
