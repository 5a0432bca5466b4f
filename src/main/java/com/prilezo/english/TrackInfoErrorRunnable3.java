/*
 * Handles a failed track-info lookup by still showing dialog 2, filled only from the AudioItem:
 * its title and description, with artist, album, year and stream text blanked.
 */
package com.prilezo.english;

//-------------------------------------------------------------------------------------------------

class TrackInfoErrorRunnable3 implements Runnable
{
    final Audio58462 activity;
	final AudioItem item; 
	
//-------------------------------------------------------------------------------------------------

	TrackInfoErrorRunnable3(final Audio58462 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void run()
	{
		// Dialog 3 is removed and the item cleared first, so the lookup's pending state is gone
		// before dialog 2 appears.
		activity.removeDialog(3);		
		Audio58462.clearTrackInfoItem(activity);
		// The loader is cleared before the fields are filled and the dialog is shown.
		Audio58462.clearTrackInfoLoader(activity);
		
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();

		Audio58462.clearTrackInfoScrollY(activity);
		
		// Show the track info dialog
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
		// The third argument marks which path produced the dialog; the two metadata callbacks pass
		// different labels.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
//-------------------------------------------------------------------------------------------------
	
}
