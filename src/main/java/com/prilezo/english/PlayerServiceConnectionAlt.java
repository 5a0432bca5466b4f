/*
 * Connects Audio58460 to the player service and reconciles playlists once binding completes. It
 * stores the service, marks it bound, updates the seek bar and starts the progress updater if
 * playback is paused. It then adopts the service's matching playlist or hands the activity's
 * playlist to an empty service, and on first load may start track 0. Shuffle and repeat indicators
 * are refreshed last.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionAlt implements ServiceConnection {
	final Audio58460 activity;

	PlayerServiceConnectionAlt(Audio58460 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder)service;
		activity.audioService = (AudioService)binder.getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		if (activity.audioService.getState() == PlayerState.Paused) {
			if (activity.progressUpdater != null) activity.progressUpdater.start();
		}
		if (activity.playlist != null &&
				activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A non-empty service playlist takes precedence. When it is the same list, the activity and its
			// adapter switch to it.
			if (servicePlaylist != null &&
					servicePlaylist.size() != 0) {
				// A non-empty service playlist that is a different list stays in the service, and
				// the activity keeps its own list.
				if (activity.playlist.isSamePlaylist(servicePlaylist)) {
					activity.playlist = servicePlaylist;
					activity.audioService.refresh();
					activity.audioService.setAutoResume(Audio58460.autoResume);
					PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				// A null or empty service playlist is replaced by the activity's, then refreshed
				// with the activity's auto-resume setting.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(Audio58460.autoResume);
			}
			// Cleared after one check, so auto-play happens at most once: a stopped player, or a
			// paused one on another playlist, starts track 0; a playing player is left alone.
			if (activity.firstLoad) {
				if (activity.audioService.isStopped() || (activity.audioService.isPaused() && !activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()))) {
					activity.playTrack(0);
				}
				activity.firstLoad = false;
			}
		}
		// Runs even without a playlist, so the indicators match the service's modes after every
		// connection.
		activity.updateShuffleIndicator(activity.getPlaylistMode()); activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.serviceBound = false;
	}
}
