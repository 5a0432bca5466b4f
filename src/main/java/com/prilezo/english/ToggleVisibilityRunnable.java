package com.prilezo.english;

import android.view.View;

/* Toggles the visibility of the current time text each time it runs.
*/

//-------------------------------------------------------------------------------------------------

final class ToggleVisibilityRunnable implements Runnable
{
	private final Audio58462 activity;

//-------------------------------------------------------------------------------------------------

	ToggleVisibilityRunnable(final Audio58462 activity)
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
			if (activity.playRequested)
			{
				activity.timeCurrent.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.timeCurrent.setVisibility(View.INVISIBLE);
			}
			// Flipped on every run, so consecutive runs alternate between visible and invisible.
			// playRequested acts as the blink phase here.
			activity.playRequested = !activity.playRequested;
		}
	}
	
//-------------------------------------------------------------------------------------------------

}
