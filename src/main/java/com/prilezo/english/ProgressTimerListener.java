/*
 * Each run toggles the current-time label between visible and invisible, using busy as the phase.
 * Repeated runs make the label blink; nothing happens before the label exists.
 */
package com.prilezo.english;

import android.view.View;

final class ProgressTimerListener implements Runnable
{
	final Audio58449 audio;
	
	ProgressTimerListener( Audio58449 audio )
	{
		super();
		
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		
		if ( audio.timeCurrent != null )
		{
			
			if ( audio.busy )
			{
				audio.timeCurrent.setVisibility( View.VISIBLE );
			}
			else
			{
				audio.timeCurrent.setVisibility( View.INVISIBLE );
			}
			
			audio.busy = !audio.busy;
		}
		
	}
}
