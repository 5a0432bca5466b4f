package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player to AudioService and reconciles the activity's playlist with the one the service
 * holds.
 */
final class PlayerServiceConnection implements ServiceConnection
{
	final Audio58449 audio;
	
	PlayerServiceConnection( Audio58449 audio )
	{
		super();
		
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected( ComponentName name, IBinder binder )
	{
		
		audio.audioService = (AudioService) ( (ServiceBinder) binder ).getService();
		
		audio.serviceBound = true;
		
		audio.refreshPlayer();
		
		audio.updateStatus();
		
		if ( audio.audioService.getState() == PlayerState.Paused )
		{
			audio.showPaused();
		}
		
		boolean changed = false;
		
		if ( audio.playlist != null && audio.audioService != null )
		{
			
			Playlist p = audio.audioService.getPlaylist();
			
			// A non-empty service playlist wins and replaces the activity's when they differ;
			// otherwise the activity's playlist is pushed to the service.
			if ( p != null && p.getCount() != 0 )
			{
				
				if ( !audio.playlist.differsFrom( p ) )
				{
					changed = false;
				}
				else
				{
					changed = true;
				}
				
				if ( changed )
				{
					
					audio.playlist = p;
					
					audio.audioService.refresh();
					
					audio.audioService.setPlaybackMode( audio.getPlaybackMode() );
					
					audio.getPlaybackMode();
					
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					
					if ( adapter != null )
					{
						adapter.setPlaylist( p );
					}
					
				}
				
			}
			else
			{
				audio.audioService.setPlaylist( audio.playlist );
				
				audio.audioService.refresh();
				
				audio.audioService.setPlaybackMode( audio.getPlaybackMode() );
			}
			
			audio.getPlaybackMode();
			
			// Playback requested before the bind completed starts now; the flag is cleared so it
			// runs only once.
			if ( audio.pendingPlayback == true )
			{
				audio.startPendingPlayback();
				audio.clearPendingPlayback();
			}
			
		}
		
		audio.updateControls();
	}
	
	@Override
	public final void onServiceDisconnected( ComponentName name )
	{
		
		// Only the flag changes; audioService keeps its last value.
		audio.serviceBound = false;
	}
}
