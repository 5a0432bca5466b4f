package com.prilezo.english;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio58449 audio;
	
	SeekListener( Audio58449 audio )
	{
		super();
		
		this.audio = audio;
	}
	
	@Override
	public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
		
		// Only user drags seek; the setProgress calls from SeekBarUpdater also reach this
		// listener and must not seek.
		if ( fromUser )
		{
			
			if ( audio.audioService != null )
			{
				
				if ( audio.isPlayingPlaylist() )
				{
					audio.audioService.seekTo( progress );
				}
				
				// The time label follows the thumb even when the item cannot seek.
				audio.setTimeCurrent( TimeFormatter.format( progress ) );
			}
			
		}
		
	}
	
	@Override
	public final void onStartTrackingTouch( SeekBar seekBar )
	{
		
	}
	
	@Override
	public final void onStopTrackingTouch( SeekBar seekBar )
	{
		
	}
}
