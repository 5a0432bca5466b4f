/*
 * When the dialog is cancelled, stops a running track-info task, forgets its item and removes
 * dialog 3. It does nothing if no task is running.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener
{
	final Audio58449 audio;
	
	CancelTaskListener( Audio58449 audio )
	{
		super();
		
		this.audio = audio;
	}
	
	@Override
	public final void onCancel( DialogInterface dialog )
	{

		if ( audio.infoTask != null )
		{
			audio.infoTask.cancel( true );
			audio.infoTask = null;
			audio.trackInfoItem = null;
			audio.removeDialog( 3 );
		}
		
	}
}
