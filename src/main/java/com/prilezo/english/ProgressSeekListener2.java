package com.prilezo.english;

import android.widget.SeekBar;

//-------------------------------------------------------------------------------------------------

final class ProgressSeekListener2 implements SeekBar.OnSeekBarChangeListener
{
	final AudioActivity2 activity;
	
//-------------------------------------------------------------------------------------------------

	ProgressSeekListener2(final AudioActivity2 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Progress set by code, such as the progress runnable, is ignored, so it never seeks the
		// track.
		if (fromUser)
		{
			// Without the service, even the time label is not updated.
			if (activity.audioService != null)
			{
				// Seeks only when this activity's playlist is the one playing. Otherwise only the
				// time label moves.
				if (activity.isPlayingPlaylist())
				{
					activity.audioService.seekTo(progress);
				}
				
				String timeStr = AudioActivity2.getStringFromTime(progress);
				activity.updateTimeDisplay(timeStr);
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
