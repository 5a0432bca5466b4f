/*
 * Handles the playlist manager service's broadcasts for Audio58459. A loaded or expanded playlist
 * becomes activity.playlist, takes the repeat and play-order settings saved in preferences, is
 * handed to the audio service and is redrawn in the list. When a load finds nothing usable, an
 * expansion starts, and its result comes back here as PLAYLIST_EXPANDED or ERROR. The playlist
 * itself is read from Audio58459_PlaylistManager.getCurrentPlaylist(), not from the intent.
 * Whether the service takes the new playlist outright is decided before activity.playlist is
 * replaced, by comparing the service's playlist with the old one.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives status messages from the playlist manager service and takes action when appropriate.
 */
public class Audio58459$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The activity whose fields and methods every branch reads and writes.
     */
    final Audio58459 activity;

    public Audio58459$PlaylistManagerReceiver(Audio58459 activity)
    {
        this.activity = activity;
    }

    /**
     * Each action is compared by string equality, so only the five actions that Audio58459.onStart
     * registers can match a branch.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.prilezo.english.Audio58459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // startPlaylist stays false while no audio service is bound, so the later direct
            // setPlaylist call on the service runs only when a service was present at this check.
            boolean startPlaylist = false;

            if (activity.audioService != null)
            {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                // A service with no playlist yet always takes the loaded one. Otherwise it takes
                // it only when its playlist matches the screen's current playlist.
                if (servicePlaylist == null)
                {
                    startPlaylist = true;
                }
                else
                {
                    // This comparison uses the old activity.playlist, since the assignment below
                    // has not run yet.
                    startPlaylist = servicePlaylist.isSamePlaylist(activity.playlist);
                }
            }

            // The modes come from shared preferences and are applied to the loaded playlist, so
            // the stored user choices override whatever modes the loaded playlist carried.
            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlayOrder playlistOrder = activity.getPlaylistMode();

            // A null result means the manager has no playlist; the activity keeps its old playlist
            // and nothing else in this branch runs.
            Playlist loadedPlaylist = Audio58459_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;

                // Apply track mode to new playlist before starting track
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistOrder);

                // syncServicePlaylist hands the playlist to a bound service only when the service
                // has none or holds the same playlist, and it carries over the service's current
                // track. refreshList then rebinds the adapter and may autoplay on a first load.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // Save the playlist for future use.
                activity.savePlaylist();

                // When startPlaylist is true, audioService was non-null at the check above. The
                // playlist is then installed and refreshed again whatever syncServicePlaylist
                // decided.
                if (startPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                // Rereads the seek bar, title and times for the newly installed playlist.
                activity.onAudioServiceConnected();

                // A paused service gets progressUpdater restarted here, just as a Paused state
                // broadcast would.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused)
                {
                    if (activity.progressUpdater != null)
                    {
                        activity.progressUpdater.start();
                    }
                }
            }
        }
        else if ("com.prilezo.english.Audio58459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved playlist could be used, so one is built from the track resources.
            // expandPlaylist shows the refresh progress, and the outcome returns as
            // PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        }
        else if ("com.prilezo.english.Audio58459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Follows the same steps as PLAYLIST_LOADED, except that it does not call
            // savePlaylist, onAudioServiceConnected or the paused-state progress restart.
            boolean startPlaylist = false;

            if (activity.audioService != null)
            {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                if (servicePlaylist == null)
                {
                    startPlaylist = true;
                }
                else
                {
                    startPlaylist = servicePlaylist.isSamePlaylist(activity.playlist);
                }
            }

            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlayOrder playlistOrder = activity.getPlaylistMode();

            Playlist loadedPlaylist = Audio58459_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;

                // Apply track mode to new playlist before starting track
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistOrder);

                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (startPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when the manager returned no playlist, so the progress that expandPlaylist
            // started is always hidden.
            activity.hideRefreshProgress();
        }
        else if ("com.prilezo.english.Audio58459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // Nothing to update after saving
        }
        else if ("com.prilezo.english.Audio58459.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // When STATUS is present it must be a PlaylistStatus constant name, because valueOf
            // throws otherwise. Only ERROR_EXPANDING has any effect, and it hides the refresh
            // progress.
            String strPlaylistStatus = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.STATUS");
            if (strPlaylistStatus != null)
            {
                PlaylistStatus status = PlaylistStatus.valueOf(strPlaylistStatus);
                switch (status)
                {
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
