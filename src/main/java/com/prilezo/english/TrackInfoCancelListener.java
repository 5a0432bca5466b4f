/*
 * When the track-info progress dialog is cancelled, cancels the pending loader, clears the loader
 * and the item being looked up, and removes dialog 3.
 */
package com.prilezo.english;

import android.content.DialogInterface;

//-------------------------------------------------------------------------------------------------

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Audio58462 activity;
	
//-------------------------------------------------------------------------------------------------

	TrackInfoCancelListener(final Audio58462 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		// With no loader there is nothing to undo, so loader, item and dialog are
		// all left as they are.
		if (activity.trackInfoLoader != null)
		{
			activity.trackInfoLoader.cancel(true);
			Audio58462.clearTrackInfoLoader(activity);
			Audio58462.clearTrackInfoItem(activity);
			// Removing dialog 3 instead of only dismissing it discards the managed instance, so
			// the activity builds a fresh one the next time it is requested.
			activity.removeDialog(3);
		}
	}
	
//-------------------------------------------------------------------------------------------------
	
}
