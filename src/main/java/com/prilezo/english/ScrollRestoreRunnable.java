/*
 * Scrolls the given ScrollView to the vertical offset stored in the activity's trackInfoScrollY,
 * with the horizontal position at 0.
 */
package com.prilezo.english;

import android.widget.ScrollView;

//-------------------------------------------------------------------------------------------------

final class ScrollRestoreRunnable implements Runnable
{
    final Audio58462 activity;
	final ScrollView scrollView;
	
//-------------------------------------------------------------------------------------------------

	ScrollRestoreRunnable(final Audio58462 activity, final ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void run()
	{
		// The offset is read when run() executes, not at construction; an offset of 0 scrolls to
		// the top.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
	
//-------------------------------------------------------------------------------------------------

}
