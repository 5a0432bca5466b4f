package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the audio service and aligns the two playlists once connected.
 */
final class AudioServiceConnection3 implements ServiceConnection {

	final Audio58465 activity;

	AudioServiceConnection3(Audio58465 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {

		// The binder must be a ServiceBinder wrapping an AudioService, or the casts throw
		// ClassCastException.
		activity.service = (AudioService)((ServiceBinder)service).getService();
		activity.serviceBound = true;

		// Get all the controls
		activity.bindControls();

		// Recover state
		Audio58465.refreshControls();

		if (activity.service.getState() == PlayerState.Paused) {
			activity.handlePaused();
		}

		if (activity.playlist != null && activity.service != null) {
			final Playlist servicePlaylist = activity.service.getPlaylist();
			// A service with no playlist, or an empty one, takes the activity's playlist.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				activity.service.setPlaylist(activity.playlist);
				activity.service.refresh();
				activity.service.setAutoResume(Audio58465.isAutoResume());
			}
			else {
				// If the service already holds the same playlist, the service's instance wins
				// and the adapter is pointed at it.
				if (activity.playlist.isSamePlaylist(servicePlaylist)) {
					activity.playlist = servicePlaylist;
					activity.service.refresh();
					activity.service.setAutoResume(Audio58465.isAutoResume());
					@SuppressWarnings("rawtypes")
					PlaylistAdapter listAdapter = (PlaylistAdapter)activity.getListAdapter();
					if (listAdapter != null) listAdapter.setPlaylist(servicePlaylist);
				}
			}
			// The first track waits until the playlist is settled, so it is the one of the list
			// actually shown.
			if (activity.firstLoad) {
				if (activity.service.isStopped() || (activity.service.isPaused() && !activity.playlist.isSamePlaylist(activity.service.getPlaylist())))
					activity.playFirstTrack();
				activity.clearFirstLoad();
			}
		}

		activity.updateUi();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag is cleared. The service reference stays set.
		activity.serviceBound = false;
	}
}
