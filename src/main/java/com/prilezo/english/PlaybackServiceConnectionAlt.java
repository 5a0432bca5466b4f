package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//-------------------------------------------------------------------------------------------------

final class PlaybackServiceConnectionAlt implements ServiceConnection
{
	/**
	 * Binds the activity to the playback service and reconciles the two playlists on connection.
	 */
	final Audio58463 activity;
	
//-------------------------------------------------------------------------------------------------

	PlaybackServiceConnectionAlt(final Audio58463 activity)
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

		// The current time starts blinking here only when the service is paused.
		if (activity.audioService.getState() == PlayerState.Paused)
		{
			if (activity.trackTimer != null) activity.trackTimer.start();
		}
	
		// Without an activity playlist, only the seek bar and the stats are updated.
		if ((activity.playlist != null) && (activity.audioService != null))
		{
			// Take over the service's playlist when it has one; otherwise hand the
			// service this activity's playlist.
			Playlist q = activity.audioService.getPlaylist();
			
			// A missing or empty service playlist counts as none, and the activity's playlist is
			// handed to the service.
			if ((q == null) || (q.size() == 0))
			{
				// The passed in playlist should be active.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(Audio58463.useCompatMode);
			}
			else
			{
				// If both have items and hold the same list, the activity adopts the service's instance and
				// the adapter is repointed. A different list stays with the service.
				if (activity.playlist.isSamePlaylist(q))
				{
					// Update the playlist from the service.
					activity.playlist = q;
					activity.audioService.refresh();
					activity.audioService.setAutoResume(Audio58463.useCompatMode);
					PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(q);
					}
				}
			}
			
			// Auto-play if necessary
			if (activity.firstLoad)
			{
				// Track 0 plays only while firstLoad is set, if the service is stopped or
				// paused on another list, and the flag is then cleared.
				if (activity.audioService.isStopped() || (activity.audioService.isPaused() && !activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())))
					activity.playTrackAt(0);
				activity.firstLoad = false;
			}
		}

		// Runs whether or not a playlist was synced.
		activity.setShuffleIndicator(activity.getPlaylistMode()); activity.setRepeatIndicator(activity.getRepeatMode());
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		activity.serviceBound = false;
	}
	
//-------------------------------------------------------------------------------------------------
}
