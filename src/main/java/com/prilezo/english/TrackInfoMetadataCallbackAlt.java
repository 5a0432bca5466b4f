/*
 * Runs the same stream-info-to-dialog path for the Audio58463 activity, writing its fields
 * directly: progress dialog 3 goes, title and stream status are built, artist, album and year
 * blanked, the scroll offset zeroed, and dialog 2 shown.
 */
package com.prilezo.english;

//-------------------------------------------------------------------------------------------------

final class TrackInfoMetadataCallbackAlt implements StreamInfoListener
{
    final Audio58463 activity;
	final AudioItem item;
	
//-------------------------------------------------------------------------------------------------

	TrackInfoMetadataCallbackAlt(final Audio58463 activity, final AudioItem item)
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
		
		// The activity's item reference is dropped here; the item held by this callback still
		// supplies title and description.
		activity.trackInfoItem = null;
		
		String newLine = System.getProperty("line.separator");
		
		if (gotStreamInfo)
		{
			// An empty song title keeps the item's own title, e.g. "" gives just item.getTitle()
			// with no blank lines after it.
			if (info.getSongTitle().length() > 0)
			{
				activity.trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
			}
			else
			{
				activity.trackInfoTitle = item.getTitle();
			}
			
			String onlineStr = "";
			if (info.getStatus() != 0)
			{
				onlineStr = activity.getString(R.string.metadata_status_online);
			}
			else
			{
				onlineStr = activity.getString(R.string.metadata_status_offline);
			}
			
			// Each resource is formatted with its numbers; the listeners line takes two, current
			// then unique.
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

		activity.trackInfoScrollY = 0;

		// Show the dialog
		activity.showingTrackInfo = true;
		// The task is cleared and the flag set before showDialog(2), so both are in place when the
		// dialog is built.
		activity.trackInfoTask = null;
		activity.showDialog(2);
		
		// Uses the same analytics label as the stream-info callback for the other activity.
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}

//-------------------------------------------------------------------------------------------------
	
}
