package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//-------------------------------------------------------------------------------------------------

final class PlaybackServiceConnection2 implements ServiceConnection
{
	/**
	 * Binds the activity to the playback service and reconciles the two playlists once connected.
	 */
	final AudioActivity2 activity;
	
//-------------------------------------------------------------------------------------------------

	PlaybackServiceConnection2(final AudioActivity2 activity)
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

		// Only a paused service gets its transport controls refreshed here.
		if (activity.audioService.getState() == PlaybackState.Paused)
		{
			activity.updateTransportControls();
		}
	
		// With no activity playlist, only the seek bar and the stats are updated.
		if ((activity.playlist != null) && (activity.audioService != null))
		{
			// Take over the service's playlist when it has one; otherwise hand the
			// service this activity's playlist.
			Playlist q = activity.audioService.getPlaylist();
			
			// A missing or empty service playlist counts as none, so the activity's playlist is
			// pushed to the service.
			if ((q == null) || (q.getItemCount() == 0))
			{
				// The passed in playlist should be active.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylist();
				activity.audioService.setClientName(AudioActivity2.CLASS_NAME);
			}
			else
			{
				// When both have items and differ, the service's playlist wins and the adapter is
				// pointed at it. Equal playlists are left alone.
				if (activity.playlist.differsFrom(q))
				{
					// Update the playlist from the service.
					activity.playlist = q;
					activity.audioService.syncPlaylist();
					activity.audioService.setClientName(AudioActivity2.CLASS_NAME);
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
				// Both scroll steps run only while initialLoad is set.
				activity.AttemptScrollToCurrentTrack();
				activity.FinishScrollToCurrentTrack();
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
