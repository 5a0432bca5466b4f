package com.prilezo.english;

/* This is a runnable function used to schedule future update notifications
   so the user interface can be properly synchronized as the audio plays.
*/

//-------------------------------------------------------------------------------------------------

class ProgressUpdateRunnable3 implements Runnable
{
	private final Audio58462 activity;
	
//-------------------------------------------------------------------------------------------------

	ProgressUpdateRunnable3(final Audio58462 activity)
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

			// -1 means no position is available, and the time label then reads 0:00.
			if (progressPos != -1)
			{
				activity.seekBar.setProgress(progressPos);	
				
				String timeStr = Audio58462.formatTime(progressPos);
				Audio58462.showCurrentTime(activity, timeStr);
			}
			else
			{
				activity.seekBar.setProgress(progressPos);
				
				Audio58462.showCurrentTime(activity, "0:00");
			}			
		
			// Reschedules itself every 1000 ms while playing. Once playback stops the chain ends,
			// and the runnable must be posted again to restart it.
			if (activity.audioService.isPlaying())
			{
				// If the audio is still playing after the sync, do it again!
				activity.seekBar.postDelayed(activity.progressRunnable, 1000);
			}
		}
	}
	
//-------------------------------------------------------------------------------------------------

}
