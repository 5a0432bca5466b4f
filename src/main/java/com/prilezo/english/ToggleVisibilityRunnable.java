package com.prilezo.english;

import android.view.View;

/* Toggles the visibility of the current time text each time it runs.
*/

//-------------------------------------------------------------------------------------------------

final class ToggleVisibilityRunnable implements Runnable
{
	private final AudioActivity2 activity;

//-------------------------------------------------------------------------------------------------

	ToggleVisibilityRunnable(final AudioActivity2 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void run()
	{
		// Does nothing until the time view exists.
		if (activity.timeCurrent != null)
		{
			if (activity.pendingLoad)
			{
				activity.timeCurrent.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.timeCurrent.setVisibility(View.INVISIBLE);
			}
			// Flipped on every run, so consecutive runs alternate between visible and invisible.
			// pendingLoad acts as the blink phase here.
			activity.pendingLoad = !activity.pendingLoad;
		}
	}
	
//-------------------------------------------------------------------------------------------------

}
