/*
 * Clears the activity's showingTrackInfo flag on any button click, as DialogCancelListener does on
 * cancel.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener
{
	final Audio58449 audio;
	
	DialogClickListener( Audio58449 audio )
	{
		super();
		
		this.audio = audio;
	}
	
	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		audio.showingTrackInfo = false;
	}
}
