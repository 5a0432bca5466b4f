/*
 * Turns stream info for an item into the track-info dialog: removes progress dialog 3, builds the
 * title and a multi-line status text, blanks artist, album and year, resets the scroll offset and
 * shows dialog 2.
 */
package com.prilezo.english;

//-------------------------------------------------------------------------------------------------

final class TrackInfoMetadataCallback implements StreamInfoListener
{
    final Audio58462 activity;
	final AudioItem item;
	
//-------------------------------------------------------------------------------------------------

	TrackInfoMetadataCallback(final Audio58462 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onStreamInfo(StreamInfo info)
	{
		// Dismiss the progress dialog.
		activity.removeDialog(3);
		
		// Whether stream info was received; this decides which properties are displayed.
		boolean gotStreamInfo = ((info != null) && (info != StreamInfo.empty())) ? true : false; 
		
		Audio58462.clearTrackInfoItem(activity);
		
		String newLine = System.getProperty("line.separator");
		
		// Info counts as missing when it is null or is the StreamInfo.empty() instance, compared
		// by reference; then only title and description are shown.
		if (gotStreamInfo)
		{
			if (info.getSongTitle().length() > 0)
			{
				// A song title adds a blank line and a second block, e.g. item "Radio One" playing
				// "Song A" gives "Radio One", an empty line, then "Song A".
				activity.trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
			}
			else
			{
				activity.trackInfoTitle = item.getTitle();
			}
			
			String onlineStr = "";
			// Any non-zero status reads as online; only 0 reads as offline.
			if (info.getStatus() != 0)
			{
				onlineStr = activity.getString(R.string.metadata_status_online);
			}
			else
			{
				onlineStr = activity.getString(R.string.metadata_status_offline);
			}
			
			// Five lines joined with the platform line separator: status, current and unique
			// listeners, peak, maximum listeners, then bitrate, each formatted by its string
			// resource.
			String streamStatus = onlineStr + newLine +
				activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newLine +
				activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newLine +
				activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newLine +
				activity.getString(R.string.metadata_bitrate, info.getBitrate());
			activity.trackInfoShoutcast = streamStatus;
		}
		else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();

		Audio58462.clearTrackInfoScrollY(activity);

		// Show the dialog
		activity.showingTrackInfo = true;
		Audio58462.clearTrackInfoLoader(activity);
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}

//-------------------------------------------------------------------------------------------------
	
}
