/*
 * Fills the activity's track-info fields from stream status data and then shows dialog 2 in place
 * of dialog 3. The title gains the current song title when there is one, and the details list
 * online state, listener counts, peak, maximum and bitrate on separate lines, each from a string
 * resource.
 */
package com.prilezo.english;

final class StreamInfoCallbackAlt implements StreamInfoListener {

	final Audio58466 activity;
	final AudioItem item;

	StreamInfoCallbackAlt(Audio58466 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo metadata) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		String NL = System.getProperty("line.separator");
		
		// Reference comparison against the empty instance, or null, yields just the item title and
		// blank details.
		if (metadata == null || metadata == StreamInfo.empty()) {
			activity.trackTitle = item.getTitle();
			activity.trackDetails = "";
		}
		else {
			// An empty song title adds nothing; otherwise it is placed after two line separators
			// below the item title.
			if (metadata.getSongTitle().length() > 0)
				activity.trackTitle = item.getTitle() + NL + NL + metadata.getSongTitle();
			else
				activity.trackTitle = item.getTitle();
			// Status zero reads as offline; every other value reads as online.
			String online = (metadata.getStatus() != 0) ?
				activity.getString(R.string.metadata_status_online) :
					activity.getString(R.string.metadata_status_offline);
			activity.trackDetails = online + NL +
				activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + NL +
				activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + NL +
				activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + NL +
				activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		activity.metaTitle = "";
		activity.metaArtist = "";
		activity.metaAlbum = "";
		activity.trackSubtitle = item.getDescription();

		activity.prepareTrackInfo();

		activity.dialogShowing = true;
		activity.hideProgress();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
