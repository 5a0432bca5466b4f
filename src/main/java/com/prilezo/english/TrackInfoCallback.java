/*
 * Fills the Audio58458's track-info fields from a stream-info result for one AudioItem, then shows
 * the track-info dialog. With usable info, the title gets the current song added after a blank
 * line, and the stream field lists the online status, listener counts and bitrate. Otherwise only
 * the item's title is used and the stream field is empty. Artist, album and year are always blank,
 * the source comes from the item, and buildTrackInfo runs after all of them are set.
 */
package com.prilezo.english;

final class TrackInfoCallback implements StreamInfoListener
{
    final Audio58458 audio;
    final AudioItem item;

    TrackInfoCallback(Audio58458 a, AudioItem i)
    {
        audio = a;
        item = i;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        // track info progress dialog
        audio.removeDialog(3);

        audio.gatherTrackInfo();

        // Both null and the StreamInfo.empty() instance take the fallback branch; the second test
        // compares by reference.
        if (null != info && info != StreamInfo.empty())
        {
            // build the metadata string
            final String NEW_LINE = System.getProperty("line.separator");
            // Two separators make a blank line: with "\n" as line.separator, a title becomes
            // "Station\n\nSong".
            final String sep = NEW_LINE + NEW_LINE;

            if (info.getSongTitle().length() > 0)
            {
                audio.trackInfoTitle = item.getTitle() + sep + info.getSongTitle();
            }
            else
            {
                audio.trackInfoTitle = item.getTitle();
            }

            // A nonzero status reads as online and zero as offline; each following statistic goes
            // on its own line.
            audio.trackInfoStream = (info.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + NEW_LINE
                            + audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + NEW_LINE + audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + NEW_LINE
                            + audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + NEW_LINE + audio.getString(R.string.metadata_bitrate, info.getBitrate());
        }
        else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoStream = "";
        }

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        audio.trackInfoSource = item.getDescription();

        audio.buildTrackInfo();

        audio.showingTrackInfo = true;

        audio.trackListener();

        // track info dialog
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
