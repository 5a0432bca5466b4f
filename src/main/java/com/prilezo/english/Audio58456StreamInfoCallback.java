/*
 * Turns the result of a stream metadata lookup into the activity's track-info fields, then swaps
 * dialog 3 for dialog 2 so they are shown. Every field is rewritten on each call, so values from
 * an earlier track cannot linger. showingTrackInfo is set and clearTrackInfoTask is called before
 * showDialog(2).
 */
package com.prilezo.english;

final class Audio58456StreamInfoCallback implements StreamInfoListener {
    final Audio58456 activity;
    final AudioItem item;

    Audio58456StreamInfoCallback(Audio58456 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        Audio58456.clearTrackInfoItem(activity);

        // A missing result, or the shared empty one, gives the item title alone and an empty
        // stream text.
        if (info == null || info == StreamInfo.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        else {
            String br = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                // The song title follows the item title after a blank line, e.g. "Radio", an empty
                // line, then "Song".
                activity.trackInfoTitle = item.getTitle() + br + br + info.getSongTitle();
            }
            else {
                activity.trackInfoTitle = item.getTitle();
            }

            // Any non-zero status counts as online. The five lines are joined with the platform
            // line separator.
            activity.trackInfoShoutcast =
                    (info.getStatus() != 0
                            ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline)) + br
                    + activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + br
                    + activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + br
                    + activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + br
                    + activity.getString(R.string.metadata_bitrate, info.getBitrate());
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        Audio58456.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;
        Audio58456.clearTrackInfoTask(activity);
        activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
