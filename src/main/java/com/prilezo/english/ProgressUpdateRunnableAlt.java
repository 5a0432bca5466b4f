package com.prilezo.english;

/* This is a runnable function used to schedule future update notifications
   so the user interface can be properly synchronized as the audio plays.
*/

//-------------------------------------------------------------------------------------------------

final class ProgressUpdateRunnableAlt implements Runnable
{
	private final Audio58463 activity;
	
//-------------------------------------------------------------------------------------------------

	ProgressUpdateRunnableAlt(final Audio58463 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void run()
	{
		if ((activity.audioService != null) && (activity.seekBar != null))
		{
			int progressPos = activity.audioService.getPosition();

			// -1 means no position is available, and the label then shows 0:00.
			if (progressPos != -1)
			{
				activity.seekBar.setProgress(progressPos);	
				
				String timeStr = TimeFormatter.format(progressPos);
				activity.setCurrentTime(timeStr);
			}
			else
			{
				activity.seekBar.setProgress(progressPos);
				
				activity.setCurrentTime("0:00");
			}			
		
			// Reposts itself every 1000 ms while playing. After playback stops the chain ends, and
			// the runnable must be posted again to restart it.
			if (activity.audioService.isPlaying())
			{
				// If the audio is still playing after the sync, do it again!
				activity.seekBar.postDelayed(activity.seekBarUpdater, 1000);
			}
		}
	}
	
//-------------------------------------------------------------------------------------------------

}
