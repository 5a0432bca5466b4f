package com.prilezo.english;

import android.view.View;

/**
 * Toggles blinkView between visible and invisible on each run; the flag records which state comes
 * next.
 */
final class BlinkRunnable implements Runnable
{
	final Audio58449 audio;
	
	BlinkRunnable( Audio58449 audio )
	{
		super();
		
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		
		if ( audio.blinkView != null )
		{
			
			if ( audio.blinkVisible )
			{
				audio.blinkView.setVisibility( View.VISIBLE );
			}
			else
			{
				audio.blinkView.setVisibility( View.INVISIBLE );
			}
			
			audio.blinkVisible = !audio.blinkVisible;
		}
		
	}
}
