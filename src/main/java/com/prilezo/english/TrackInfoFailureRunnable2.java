/*
 * Ends a track-info lookup that failed outright: removes dialog 3 and shows a long toast in place
 * of the track-info dialog.
 */
package com.prilezo.english;

import android.widget.Toast;

//-------------------------------------------------------------------------------------------------

class TrackInfoFailureRunnable2 implements Runnable
{
	final Audio58462 activity;
	
//-------------------------------------------------------------------------------------------------

	TrackInfoFailureRunnable2(final Audio58462 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------
	
	@Override
	public void run()
	{
		// Cancel the progress dialog.
		activity.removeDialog(3);		
		
		// Here the loader, item and text fields are left as they are, and showingTrackInfo is not
		// set.
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
//-------------------------------------------------------------------------------------------------
	
}
