package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//-------------------------------------------------------------------------------------------------

class PlaybackServiceConnection2 implements ServiceConnection
{
	/**
	 * Binds the activity to the playback service and reconciles the two playlists once connected.
	 */
	final Audio58462 activity;
	
//-------------------------------------------------------------------------------------------------

	PlaybackServiceConnection2(final Audio58462 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		// We've bound to Service, cast the IBinder and get the reference.
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		// Stays true until onServiceDisconnected clears it.
		activity.serviceBound = true;
		activity.updateSeekBar();

		// Only a paused service starts the time label blinking here.
		if (activity.audioService.getState() == PlayerState.Paused)
		{
			Audio58462.startTimeBlinking(activity);
		}
	
		// With no activity playlist, only the seek bar and the stats are updated.
		if ((activity.playlist != null) && (activity.audioService != null))
		{
			// Take over the service's playlist when it has one; otherwise hand the
			// service this activity's playlist.
			Playlist q = activity.audioService.getPlaylist();
			
			// A missing or empty service playlist counts as none, so the activity's playlist is
			// pushed to the service.
			if ((q == null) || (q.size() == 0))
			{
				// The passed in playlist should be active.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(Audio58462.loggingEnabled);
			}
			else
			{
				// When both have items and are the same list, the service's playlist is taken and the
				// adapter is pointed at it. A different list stays with the service.
				if (activity.playlist.isSamePlaylist(q))
				{
					// Update the playlist from the service.
					activity.playlist = q;
					activity.audioService.refresh();
					activity.audioService.setAutoResume(Audio58462.loggingEnabled);
					PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(q);
					}
				}
			}
			
			// Auto-scroll if necessary
			if (activity.initialLoad)
			{
				// Track 0 is played, if the service is stopped or paused on another list, and
				// initialLoad cleared, only while initialLoad is set.
				if (activity.audioService.isStopped() || (activity.audioService.isPaused() && !activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())))
					Audio58462.playFirstTrack(activity);
				Audio58462.clearInitialLoad(activity);
			}
		}

		// Runs whether or not a playlist was synced.
		Audio58462.updateModeIcons(activity);
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		activity.serviceBound = false;
	}
	
//-------------------------------------------------------------------------------------------------
}
