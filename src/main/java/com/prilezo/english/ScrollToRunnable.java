/*
 * Scrolls the view to the activity's saved trackInfoScrollY. The info callbacks reset that value
 * to 0, so a new dialog opens at the top.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable
{
	final Audio58449 audio;
	
	final ScrollView view;
	
	ScrollToRunnable( Audio58449 audio, ScrollView view )
	{
		super();
		
		this.audio = audio;
		
		this.view = view;
	}
	
	@Override
	public final void run()
	{
		view.scrollTo( 0, audio.trackInfoScrollY );
	}
}
