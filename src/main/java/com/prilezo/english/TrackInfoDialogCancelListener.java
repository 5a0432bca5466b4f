/*
 * Clears showingTrackInfo when the track-info dialog is cancelled, undoing what the callbacks set
 * just before showDialog(2).
 */
package com.prilezo.english;

import android.content.DialogInterface;

//-------------------------------------------------------------------------------------------------

final class TrackInfoDialogCancelListener implements DialogInterface.OnCancelListener
{
	final Audio58462 activity;
	
//-------------------------------------------------------------------------------------------------

	TrackInfoDialogCancelListener(final Audio58462 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onCancel(DialogInterface dialog) 
	{
		// Only the flag is reset; the trackInfo text fields keep their values until the next
		// lookup overwrites them.
		activity.showingTrackInfo = false;
	}
	
//-------------------------------------------------------------------------------------------------
	
}
