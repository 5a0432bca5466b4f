/*
 * Copies the service's playback position to the seek bar and the time label, showing 0:00 when the
 * position is -1. While playing, it reposts the activity's progressUpdater every 1000 ms; once
 * playback stops, nothing is reposted.
 */
package com.prilezo.english;

final class SeekBarUpdater implements Runnable
{
	final Audio58449 audio;
	
	SeekBarUpdater( Audio58449 audio )
	{
		super();
		
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		
		if ( audio.audioService != null )
		{
			
			if ( audio.seekBar != null )
			{
				
				int i = audio.audioService.getPosition();
				
				if ( i != -1 )
				{
					audio.seekBar.setProgress( i );
					audio.setTimeCurrent( TimeFormatter.format( i ) );
				}
				else
				{
					audio.seekBar.setProgress( i );
					audio.setTimeCurrent( "0:00" );
				}
				
				if ( audio.audioService.isPlaying() )
				{
					audio.seekBar.postDelayed( audio.progressUpdater, 1000L );
				}
				
			}
			else
			{
			}
			
		}
		
	}
}
