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
		
		audio.updateSeekBar();
		
		
		if ( audio.audioService.getState() == PlayerState.Paused )
		{
			audio.startBlinking();
		}
		
		boolean changed = false;
		
		if ( audio.playlist != null && audio.audioService != null )
		{
			
			Playlist p = audio.audioService.getPlaylist();
			
			// A non-empty service playlist replaces the activity's when it is the same list, and a
			// different list stays with the service; an empty one gets the activity's playlist.
			if ( p != null && p.size() != 0 )
			{
				
				if ( !audio.playlist.isSamePlaylist( p ) )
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
					
					audio.audioService.setAutoResume( Audio58449.firstLaunch );
					
					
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
				
				audio.audioService.setAutoResume( Audio58449.firstLaunch );
			}
			
			
			// On a fresh launch track 0 starts now if the service is stopped, or paused on another
			// list; the flag is cleared so it runs only once.
			if ( audio.initialLoad == true )
			{
				if ( audio.audioService.isStopped() || ( audio.audioService.isPaused() && !audio.playlist.isSamePlaylist( audio.audioService.getPlaylist() ) ) )
				{
					audio.playTrack(0);
				}
				audio.initialLoad = false;
			}
			
		}
		
		audio.updateShuffleIndicator(audio.getPlayOrder()); audio.updateRepeatIndicator(audio.getRepeatMode());
	}
	
	@Override
	public final void onServiceDisconnected( ComponentName name )
	{
		
		// Only the flag changes; audioService keeps its last value.
		audio.serviceBound = false;
	}
}
