package com.prilezo.english;

import android.view.View;

/* Toggles the visibility of the current time text each time it runs.
*/

//-------------------------------------------------------------------------------------------------

final class ToggleVisibilityRunnableAlt implements Runnable
{
	private final Audio58463 activity;

//-------------------------------------------------------------------------------------------------

	ToggleVisibilityRunnableAlt(final Audio58463 activity)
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
			if (activity.hasPendingRefreshFlag)
			{
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Flipped on every run, so consecutive runs alternate between visible and invisible.
			// hasPendingRefreshFlag acts as the blink phase here.
			activity.hasPendingRefreshFlag = !activity.hasPendingRefreshFlag;
		}
	}
	
//-------------------------------------------------------------------------------------------------

}
