package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the playlist manager
 */
public class Audio58461$PlaylistManagerReceiver
    extends BroadcastReceiver {
    final Audio58461 activity;

    /**
     * Keeps the activity so each broadcast can replace its playlist and refresh its views
     * directly.
     */
    public Audio58461$PlaylistManagerReceiver
            (Audio58461 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context,
                                       Intent intent) {
        String action = intent.getAction();

        if ("com.prilezo.english.Audio58461.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // The service gets the new playlist if it has none or
            // is playing a matching one
            boolean startPlaylistPlaying 
                    = (activity.audioService != null)
                    ? ((activity.audioService.getPlaylist() == null)
                    ? true
                    : activity.audioService
                    .getPlaylist()
                    .isSamePlaylist
                            (activity.playlist))
                    : false;
            RepeatMode repeatMode
                    = activity.getRepeatMode();
            PlayOrder playOrder
                    = activity.getPlaylistMode();
            Playlist tempPlaylist 
                    = Audio58461_PlaylistManager
                    .getCurrentPlaylist();
            if (tempPlaylist != null) {
                // The loaded list takes the saved repeat and order modes rather than those stored
                // in the file.
                activity.playlist = tempPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                // Keep the service's current track and state
                activity.syncServicePlaylist(activity.playlist);

                // Build the list view
                activity.updateListView
                        (activity.getListView());

                // Display the correct values on
                // the playlist state indicators
                activity.updateModeIndicators();

                // Saving again stores the list with the modes just applied.
                activity.savePlaylist();

                if (startPlaylistPlaying) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService
                            .refresh();
                }

                // And do the playback indicators
                activity.refreshPlaybackUi();

                // The time blinks when the service is paused on this list, since
                // refreshPlaybackUi does not start it.
                if ((activity.audioService != null)
                        && activity.isServicePlayingPlaylist()
                        && (activity.audioService.getState()
                            == PlayerState.Paused)) {
                    activity.startBlinking();
                }
            }
        } else if ("com.prilezo.english.Audio58461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // Expand it, but leave the spinner on.
            activity.expandPlaylist();
        } else if ("com.prilezo.english.Audio58461.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // The service gets the new playlist if it has none or
            // is playing a matching one
            boolean startPlaylistPlaying 
                    = (activity.audioService != null)
                    ? ((activity.audioService.getPlaylist() == null)
                    ? true
                    : activity.audioService
                    .getPlaylist()
                    .isSamePlaylist
                            (activity.playlist))
                    : false;
            RepeatMode repeatMode
                    = activity.getRepeatMode();
            PlayOrder playOrder
                    = activity.getPlaylistMode();
            Playlist tempPlaylist 
                    = Audio58461_PlaylistManager
                    .getCurrentPlaylist();
            if (tempPlaylist != null) {
                activity.playlist = tempPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                // Keep the service's current track and state
                activity.syncServicePlaylist(activity.playlist);

                // Build the list view
                activity.updateListView
                        (activity.getListView());

                // Display the correct values on
                // the playlist state indicators
                activity.updateModeIndicators();

                if (startPlaylistPlaying) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService
                            .refresh();
                }
            }
            // The spinner is hidden even when the manager returned no playlist.
            activity.hideProgressIndicator();
        } else if ("com.prilezo.english.Audio58461.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
        } else if ("com.prilezo.english.Audio58461.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            String statusName
                    = intent.getStringExtra
                            ("com.prilezo.english.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // An unknown status name makes valueOf throw. Only ERROR_EXPANDING changes
                // anything.
                PlaylistStatus status 
                        = PlaylistStatus.valueOf
                        (statusName);
                switch (status) {
                case ERROR_EXPANDING:
                    // At least hide the progress spinner
                    activity.hideProgressIndicator();
                    break;
                default:
                    // Do nothing
                }
            }
        }
    }
}
