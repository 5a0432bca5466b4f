package com.prilezo.english;

import android.content.DialogInterface;

//-------------------------------------------------------------------------------------------------

final class DialogClickFlagListener implements DialogInterface.OnClickListener
{
    /**
     * Clears showingTrackInfo when a dialog button is pressed. The cancel listener covers the
     * cancellation path.
     */
    final AudioActivity2 activity;
	
//-------------------------------------------------------------------------------------------------

	DialogClickFlagListener(final AudioActivity2 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.showingTrackInfo = false;
	}

//-------------------------------------------------------------------------------------------------
	
}
