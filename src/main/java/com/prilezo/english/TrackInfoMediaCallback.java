/*
 * Turns media metadata for an item into the track-info dialog: progress dialog 3 is removed, the
 * text fields filled, the scroll offset reset and dialog 2 shown. Artist, album and year come from
 * the metadata when present; title and description come from the item.
 */
package com.prilezo.english;

//-------------------------------------------------------------------------------------------------

final class TrackInfoMediaCallback implements MetadataCallback
{
    final Audio58462 activity;
	final AudioItem item;
	
//-------------------------------------------------------------------------------------------------

	TrackInfoMediaCallback(final Audio58462 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onMetadata(final MediaMetadata data)
	{
		// Dismiss the progress dialog.
		activity.removeDialog(3);
		
		Audio58462.clearTrackInfoItem(activity);
		
		activity.trackInfoTitle = item.getTitle();
		
		// A null result still opens the dialog, with these three fields set empty, not left over
		// from an earlier lookup.
		if (data != null)
		{
			activity.trackInfoArtist = data.getArtist();
			activity.trackInfoAlbum = data.getAlbum();
			activity.trackInfoYear = data.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
	
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();

		Audio58462.clearTrackInfoScrollY(activity);

		// Show the dialog
		activity.showingTrackInfo = true;
		// The flag is set and the loader cleared before showDialog(2), so both are in place when
		// the dialog is built.
		Audio58462.clearTrackInfoLoader(activity);
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
//-------------------------------------------------------------------------------------------------
	
}
