package com.prilezo.english;

//-------------------------------------------------------------------------------------------------

final class TrackInfoMediaCallback implements MetadataCallback
{
    /**
     * Shows the track info dialog from media metadata. Title and genre always come from the item
     * itself.
     */
    final AudioActivity2 activity;
	final AudioItem item;
	
//-------------------------------------------------------------------------------------------------

	TrackInfoMediaCallback(final AudioActivity2 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onMetadataLoaded(final MediaMetadata data)
	{
		// Dismiss the progress dialog.
		activity.removeDialog(3);
		
		activity.checkNetworkLossForCancel();
		
		activity.trackInfoTitle = item.getTitle();
		
		// Null metadata clears artist, album and year, so no earlier values remain.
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
	
		// Stream status does not apply to media metadata.
		activity.trackInfoShoutcast = "";
		activity.trackInfoGenre = item.getGenre();

		activity.prepareTrackInfoDialog();

		// Show the dialog
		activity.showingTrackInfo = true;
		activity.restoreOrientation();
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
//-------------------------------------------------------------------------------------------------
	
}
