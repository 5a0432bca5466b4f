/*
 * Turns stream information for one audio item into the texts of the track-info dialog, then
 * removes dialog 3 and shows dialog 2. Only the title and the listener summary come from the
 * stream. Artist, album and year are blanked, and the genre text takes the item's description.
 */
package com.prilezo.english;

final class MetadataLoadCallback implements StreamInfoListener {
    final Audio58464 audio;
    final AudioItem item;

    MetadataLoadCallback(Audio58464 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        // The empty case is compared by reference with what StreamInfo.empty() returns; in that
        // case only the item title is shown and the summary stays empty.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune",
            // joined with the platform line separator.
            if (info.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }
            String statusLabel;
            // Any non-zero status reads as online.
            if (info.getStatus() != 0) {
                statusLabel = audio.getString(R.string.metadata_status_online);
            } else {
                statusLabel = audio.getString(R.string.metadata_status_offline);
            }
            audio.trackInfoShoutcast = statusLabel + newline + audio.getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())) + newline + audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())) + newline + audio.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())) + newline + audio.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate()));
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoGenre = item.getDescription();
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
