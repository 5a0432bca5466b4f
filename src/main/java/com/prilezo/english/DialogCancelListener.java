/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, just as
 * DialogClickListener does on a click.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final Audio58449 audio;
	
	DialogCancelListener( Audio58449 audio )
	{
		super();
		
		this.audio = audio;
	}
	
	@Override
	public final void onCancel( DialogInterface dialog )
	{
		audio.showingTrackInfo = false;
	}
}
