/*
 * Builds the Audio58461 track info dialog from stream information. It closes dialog 3 and sets the
 * title from the item, adding the current song when one is reported. It then writes an online or
 * offline status, followed by listener counts and bitrate, into trackInfoShoutcast. Artist, album
 * and year are always blanked on this path. Finally it clears the pending load, opens dialog 2 and
 * logs an analytics event.
 */
package com.prilezo.english;

final class TrackInfoStreamListener implements StreamInfoListener {

    final Audio58461 activity;
    final AudioItem item;

    TrackInfoStreamListener(final Audio58461 audio58461, final AudioItem audioItem) {
        super();
        this.activity = audio58461;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        Audio58461 audio = this.activity;
        audio.removeDialog(3);
        this.activity.pendingTrackInfoItem = null;
        String details;
        StringBuilder builder;
        // The inequality compares references, so only null or the exact object returned by
        // StreamInfo.empty() gives the plain item title and an empty status block.
        if(streamInfo != null && streamInfo != StreamInfo.empty()) {
            String str = System.getProperty("line.separator");
            // With a song title, the title becomes the item title, two line separators, then the
            // song; for example, item "Station A" and song "Track B" show as "Station A", a blank
            // line, then "Track B".
            if(streamInfo.getSongTitle().length() > 0) {
                builder = new StringBuilder();
                String title = this.item.getTitle();
                this.activity.trackInfoTitle = builder.append(title).append(str).append(str).append(streamInfo.getSongTitle()).toString();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }

            builder = new StringBuilder();
            String status;
            // Any non-zero status counts as online.
            if(streamInfo.getStatus() != 0) {
                status = this.activity.getString(R.string.metadata_status_online);
            } else {
                status = this.activity.getString(R.string.metadata_status_offline);
            }

            // Each of the four lines begins with the separator, so the block reads: status, then
            // current and unique listeners, peak, maximum and bitrate, each on its own line.
            details = str + this.activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + str + this.activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + str + this.activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + str + this.activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
            this.activity.trackInfoShoutcast = builder.append(status).append(details).toString();
        } else {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }

        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // Reset to 0 so ScrollViewToPositionRunnableAlt scrolls the new dialog to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoLoadTask = null;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
