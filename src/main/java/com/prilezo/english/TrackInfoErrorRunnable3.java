package com.prilezo.english;

//-------------------------------------------------------------------------------------------------

final class TrackInfoErrorRunnable3 implements Runnable
{
    /**
     * Shows the track info dialog with only the item's title and genre when its metadata could not
     * be read.
     */
    final AudioActivity2 activity;
	final AudioItem item; 
	
//-------------------------------------------------------------------------------------------------

	TrackInfoErrorRunnable3(final AudioActivity2 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void run()
	{
		activity.removeDialog(3);		
		activity.checkNetworkLossForCancel();
		// Orientation is restored before the fields are filled and the dialog is shown.
		activity.restoreOrientation();
		
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoGenre = item.getGenre();

		activity.prepareTrackInfoDialog();
		
		// Show the track info dialog
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
//-------------------------------------------------------------------------------------------------
	
}
