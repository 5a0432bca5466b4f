/*
 * Forwards seek-bar drags to the audio service and shows the dragged position in the current-time
 * label; touch start and stop do nothing.
 */
package com.prilezo.english;

import android.widget.SeekBar;

//-------------------------------------------------------------------------------------------------

class ProgressSeekListener2 implements SeekBar.OnSeekBarChangeListener
{
	final Audio58462 activity;
	
//-------------------------------------------------------------------------------------------------

	ProgressSeekListener2(final Audio58462 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Progress set from code arrives with fromUser false and is ignored, so only a user drag
		// can seek.
		if (fromUser)
		{
			if (activity.audioService != null)
			{
				// Seeks only when this activity's playlist is the one playing; otherwise the label
				// still follows the thumb and the service keeps its position.
				if (activity.isPlayingPlaylist())
				{
					activity.audioService.seekTo(progress);
				}
				
				String timeStr = Audio58462.formatTime(progress);
				Audio58462.showCurrentTime(activity, timeStr);
			}
		}
	}

//-------------------------------------------------------------------------------------------------

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

//-------------------------------------------------------------------------------------------------
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

//-------------------------------------------------------------------------------------------------
	
}
