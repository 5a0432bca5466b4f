/*
 * Applies playlist manager results to the activity. Loaded and expanded broadcasts install the
 * manager's current playlist as activity.playlist and reapply the user's repeat and shuffle modes.
 * They then hand the list to the audio service, redraw the list and update the indicators. A
 * not-loaded broadcast starts an expand. An expand error only hides the refresh progress.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58453$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio58453 activity;
	
	public Audio58453$PlaylistManagerReceiver(Audio58453 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.prilezo.english.Audio58453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before activity.playlist is replaced, so it compares the service
			// with the old list. It is true when the service has no playlist or holds the same
			// one.
			boolean isPlaying = (((null != activity.audioService) && ((null == activity.audioService
					.getPlaylist()) || activity.audioService.getPlaylist().isSamePlaylist(
					activity.playlist))));
			// The modes are read before the swap and come from preferences first. This lets the
			// new list keep the user's current settings rather than its own.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio58453_PlaylistManager
					.getCurrentPlaylist();

			// A null current playlist leaves the activity and service unchanged.
			if (null != newPlaylist) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				Audio58453.syncServicePlaylist(activity, activity.playlist);
				Audio58453.refreshList(activity, activity.getListView());
				Audio58453.updateIndicators(activity);
				// Only the loaded path saves here. The expand request already asks the manager to
				// save after expanding.
				activity.savePlaylist();

				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				// After the refresh, a paused service starts the ticker, so the time blinks.
				activity.updateSeekBar();

				if ((null != activity.audioService) && activity.isCurrentPlaylistPlaying()
						&& (activity.audioService.getState() == PlayerState.Paused)) {
					Audio58453.startBlinking(activity);
				}
			}
		} else if ("com.prilezo.english.Audio58453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// The refresh progress started by expandPlaylist is hidden by a later
			// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
			activity.expandPlaylist();
		} else if ("com.prilezo.english.Audio58453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaying = (((null != activity.audioService) && ((null == activity.audioService
					.getPlaylist()) || activity.audioService.getPlaylist().isSamePlaylist(
					activity.playlist))));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio58453_PlaylistManager
					.getCurrentPlaylist();

			if (null != newPlaylist) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				Audio58453.syncServicePlaylist(activity, activity.playlist);
				Audio58453.refreshList(activity, activity.getListView());
				Audio58453.updateIndicators(activity);

				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// The progress is hidden even when no new playlist was available.
			activity.hideRefreshProgress();
		} else if ("com.prilezo.english.Audio58453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved
		} else if ("com.prilezo.english.Audio58453.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Only ERROR_EXPANDING triggers an action. A missing status or any other status is
			// ignored.
			String status = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.STATUS");

			if (null != status) {
				PlaylistStatus play = PlaylistStatus
						.valueOf(status);

				switch (play) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}

}
