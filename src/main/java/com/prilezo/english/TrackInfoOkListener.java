/*
 * A dialog click listener tied to one Audio58462 screen. The same flag reset happens whichever
 * button is pressed.
 */
package com.prilezo.english;

import android.content.DialogInterface;

//-------------------------------------------------------------------------------------------------

final class TrackInfoOkListener implements DialogInterface.OnClickListener
{
    /**
     * Clears showingTrackInfo when a dialog button is pressed. The cancel listener covers the
     * cancellation path.
     */
    final Audio58462 activity;
	
//-------------------------------------------------------------------------------------------------

	TrackInfoOkListener(final Audio58462 activity)
	{
		// The activity is held for as long as the dialog keeps this listener.
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// which is ignored, so every button has the same effect.
		activity.showingTrackInfo = false;
	}

//-------------------------------------------------------------------------------------------------
	
}
