package com.prilezo.english;

import android.view.View;

/* Toggles the visibility of the current time text each time it runs.
*/

//-------------------------------------------------------------------------------------------------

final class ToggleVisibilityRunnableAlt implements Runnable
{
	private final AudioActivity3 activity;

//-------------------------------------------------------------------------------------------------

	ToggleVisibilityRunnableAlt(final AudioActivity3 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void run()
	{
		// Does nothing until the current time view exists.
		if (activity.currentTimeView != null)
		{
			if (activity.hasPendingRefresh)
			{
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Flipped on every run, so consecutive runs alternate between visible and invisible.
			// hasPendingRefresh acts as the blink phase here.
			activity.hasPendingRefresh = !activity.hasPendingRefresh;
		}
	}
	
//-------------------------------------------------------------------------------------------------

}
