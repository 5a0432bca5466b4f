/*
 * Turns stream info into track-info text on Audio58459 and shows dialog 2 after removing dialog 3.
 * With null or empty info only the track title is used; otherwise the song title is appended and a
 * multi-line status block is built from string resources. Artist, album and year are cleared, the
 * description comes from the track, the scroll offset is reset, the pending task is released and
 * an analytics event is logged.
 */
package com.prilezo.english;

final class TrackInfoCallback2 implements StreamInfoListener {
	final AudioItem track;
	final Audio58459 activity;

	TrackInfoCallback2(Audio58459 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		// Compared by reference with StreamInfo.empty(), so only that exact object counts as
		// empty.
		if (info == null ||
				info == StreamInfo.empty()) {
			activity.trackInfoTitle = this.track.getTitle();
			activity.trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");
			// E.g. track title T and song title S give T, a blank line, then S; an empty song
			// title leaves just T.
			if (info.getSongTitle().length() > 0) {
				activity.trackInfoTitle = this.track.getTitle() + newLine + newLine + info.getSongTitle();
			} else {
				activity.trackInfoTitle = this.track.getTitle();
			}
			int onlineStatus = info.getStatus();
			String onlineText;
			// Any nonzero status counts as online.
			if (onlineStatus != 0) {
				onlineText = activity.getString(R.string.metadata_status_online);
			} else {
				onlineText = activity.getString(R.string.metadata_status_offline);
			}
			// Five lines: online status, current and unique listeners, peak, max and bitrate, each
			// filled in by its own format resource.
			activity.trackInfoShoutcast = onlineText + newLine +
					activity.getString(
							R.string.metadata_current_listeners,
							new Object[] {
									Integer.valueOf(info.getCurrentListeners()),
									Integer.valueOf(info.getUniqueListeners())
							}) + newLine +
							activity.getString(
									R.string.metadata_peak_listeners,
									new Object[] {
											Integer.valueOf(info.getPeakListeners())
									}) + newLine +
									activity.getString(
											R.string.metadata_max_listeners,
											new Object[] {
													Integer.valueOf(info.getMaxListeners())
											}) + newLine +
											activity.getString(
													R.string.metadata_bitrate,
													new Object[] {
															Integer.valueOf(info.getBitrate())
													});
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = this.track.getDescription();
		// Reset to 0 so the scroll view opens at the top for the new content.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
