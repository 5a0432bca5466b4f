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
	final AudioActivity3 activity;
	
//-------------------------------------------------------------------------------------------------

	PlaybackServiceConnectionAlt(final AudioActivity3 activity)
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

		// Transport controls are refreshed here only when the service is paused.
		if (activity.audioService.getState() == PlaybackState.Paused)
		{
			activity.updateTransportControls();
		}
	
		// Without an activity playlist, only the seek bar and the stats are updated.
		if ((activity.playlist != null) && (activity.audioService != null))
		{
			// Take over the service's playlist when it has one; otherwise hand the
			// service this activity's playlist.
			Playlist q = activity.audioService.getPlaylist();
			
			// A missing or empty service playlist counts as none, and the activity's playlist is
			// handed to the service.
			if ((q == null) || (q.getItemCount() == 0))
			{
				// The passed in playlist should be active.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylist();
				activity.audioService.setClientName(AudioActivity3.CLASS_NAME);
			}
			else
			{
				// If both have items and differ, the activity adopts the service's playlist and
				// the adapter is repointed. Equal playlists are left unchanged.
				if (activity.playlist.differsFrom(q))
				{
					// Update the playlist from the service.
					activity.playlist = q;
					activity.audioService.syncPlaylist();
					activity.audioService.setClientName(AudioActivity3.CLASS_NAME);
					PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(q);
					}
				}
			}
			
			// Auto-scroll if necessary
			if (activity.autoScrollPending)
			{
				// Both scroll steps run only while autoScrollPending is set.
				activity.attemptScrollToCurrentTrack();
				activity.finishScrollToCurrentTrack();
			}
		}

		// Runs whether or not a playlist was synced.
		activity.updatePlaylistStats();
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		activity.serviceBound = false;
	}
	
//-------------------------------------------------------------------------------------------------
}
