package com.prilezo.english;

import android.content.DialogInterface;

//-------------------------------------------------------------------------------------------------

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	/**
	 * Stops the pending track info load when its progress dialog is cancelled.
	 */
	final AudioActivity2 activity;
	
//-------------------------------------------------------------------------------------------------

	TrackInfoCancelListener(final AudioActivity2 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		// With no loader there is nothing to undo, so orientation, network check and dialog are
		// all left as they are.
		if (activity.trackInfoLoader != null)
		{
			activity.trackInfoLoader.cancel(true);
			activity.restoreOrientation();
			activity.checkNetworkLossForCancel();
			activity.removeDialog(3);
		}
	}
	
//-------------------------------------------------------------------------------------------------
	
}
