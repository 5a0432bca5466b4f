/*
 * Applies playlist-manager results to the activity. A loaded or expanded playlist replaces the
 * activity's playlist, takes the user's saved shuffle and repeat modes, is handed to the service
 * and is shown in the list. A missing saved playlist triggers an expansion from resources, and
 * expansion errors clear the refresh spinner. The new playlist is read from the manager's static
 * slot, not from the broadcast intent.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58466$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio58466 activity;

	public Audio58466$PlaylistManagerReceiver(Audio58466 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.prilezo.english.Audio58466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before activity.playlist is replaced because it compares the service with
            // the old playlist: playback follows the new list only when the service holds nothing
            // or is on the same playlist.
            boolean resumePlaying = activity.service != null && (activity.service.getPlaylist() == null || activity.service.getPlaylist().isSamePlaylist(activity.playlist));
            // Modes come from preferences, so the user's choices override whatever the stored
            // playlist carried.
            RepeatMode repeatMode = activity.getPlaylistRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();

            Playlist aList = Audio58466_PlaylistManager.getPlaylist();

            if (aList != null) {
                activity.playlist = aList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListView(activity.getListView());

                activity.setShuffleIndicator(activity.getPlaylistMode());
                activity.setRepeatIndicator(activity.getPlaylistRepeatMode());

                // Only the load path saves again; the expand request already asked the manager to
                // save afterwards.
                activity.savePlaylist();

                if (resumePlaying) {
                    activity.service.setPlaylist(activity.playlist);
                    activity.service.refresh();
                }

                activity.bindControls();

                // A paused track on this playlist restarts the elapsed-time blink that onStop
                // stopped.
                if (activity.service != null && activity.canSeek() && activity.service.getState() == PlayerState.Paused) {
                    if (activity.trackTimer != null)
                        activity.trackTimer.start();
                }
            }
        } else if ("com.prilezo.english.Audio58466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved copy was usable, so the playlist is requested again from the resource
            // arrays.
            activity.expandPlaylist();
        } else if ("com.prilezo.english.Audio58466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean resumePlaying = activity.service != null && (activity.service.getPlaylist() == null || activity.service.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getPlaylistRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();

            Playlist aList = Audio58466_PlaylistManager.getPlaylist();

            if (aList != null) {
                activity.playlist = aList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListView(activity.getListView());

                activity.setShuffleIndicator(activity.getPlaylistMode());
                activity.setRepeatIndicator(activity.getPlaylistRepeatMode());

                if (resumePlaying) {
                    activity.service.setPlaylist(activity.playlist);
                    activity.service.refresh();
                }
            }

            // The spinner is hidden even when the manager slot held no playlist.
            activity.hideRefreshProgress();
        } else if ("com.prilezo.english.Audio58466.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.STATUS");

            if (statusName != null) {
                // valueOf throws on a name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status) {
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
