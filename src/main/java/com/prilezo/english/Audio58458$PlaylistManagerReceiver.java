/*
 * Reacts to the playlist manager's broadcasts for the activity. A loaded playlist is also saved
 * back and followed by onConnected, while NOT_LOADED starts an expansion whose EXPANDED answer
 * refreshes the list and always hides the refresh spinner. An ERROR broadcast hides the spinner
 * only for ERROR_EXPANDING. In both handlers the service check is computed before
 * activity.playlist is replaced, because it compares against the old playlist.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the manager's results. LOADED and EXPANDED take the playlist from
 * Audio58458_PlaylistManager.getPlaylist() and reapply the stored modes before passing it to the
 * service.
 */
public class Audio58458$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio58458 activity;

    public Audio58458$PlaylistManagerReceiver(Audio58458 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.prilezo.english.Audio58458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
        	Playlist oldServicePlaylist = activity.audioService != null ? activity.audioService.getPlaylist() : null;
            // True when the service exists and either has no playlist or holds the same playlist
            // as the activity's old one. With the service on another playlist, it stays false and
            // the service keeps that playlist.
            boolean serviceWasPlaying = activity.audioService != null && (oldServicePlaylist == null || oldServicePlaylist.isSamePlaylist(activity.playlist));
            // The modes come from shared preferences, so the stored choice overrides whatever the
            // loaded playlist carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist tempPlaylist = Audio58458_PlaylistManager.getPlaylist();
            // A null result leaves the activity, the list and the service untouched.
            if (tempPlaylist != null)
            {
            	activity.playlist = tempPlaylist;
            	activity.playlist.setRepeatMode(repeatMode);
		        activity.playlist.setPlayOrder(playlistMode);

		        // updateServicePlaylist hands over the playlist itself when the service holds the
		        // same or no playlist. The later setPlaylist call repeats this only in the
		        // serviceWasPlaying case.
		        activity.updateServicePlaylist(activity.playlist);

		        activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
		        // Writes the loaded playlist back to Audio58458_playlist.json through the manager.
		        activity.savePlaylist();
				if (serviceWasPlaying)
				{
	                activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
	    		activity.onConnected();
		        // Starts the ticker only when the service holds this playlist and is Paused,
		        // matching the Paused branch of the service receiver.
		        boolean shouldStopProgressTicker = activity.audioService != null && activity.isPlaylistPlaying() ? activity.audioService.getState() == PlayerState.Paused : false;
		        if (shouldStopProgressTicker && activity.progressTicker != null)
		        {
		        	activity.progressTicker.start();
		        }
            }
        }
        else if ("com.prilezo.english.Audio58458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        	// A playlist that cannot be loaded is rebuilt through expandPlaylist, whose result
        	// arrives later as PLAYLIST_EXPANDED.
        	activity.expandPlaylist();
        }
        else if ("com.prilezo.english.Audio58458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
        	Playlist oldServicePlaylist = activity.audioService != null ? activity.audioService.getPlaylist() : null;
            boolean serviceWasPlaying = activity.audioService != null && (oldServicePlaylist == null || oldServicePlaylist.isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist tempPlaylist = Audio58458_PlaylistManager.getPlaylist();
            if (tempPlaylist != null)
            {
            	activity.playlist = tempPlaylist;
            	activity.playlist.setRepeatMode(repeatMode);
		        activity.playlist.setPlayOrder(playlistMode);

		        activity.updateServicePlaylist(activity.playlist);

		        activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Unlike LOADED, there is no savePlaylist or onConnected here. expandPlaylist
				// already sends SAVE_AFTER_EXPANDING as true.
				if (serviceWasPlaying)
				{
	                activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
            }
	        // Runs even when no playlist came back, so the spinner never stays up after an
	        // expansion answer.
	        activity.hideRefreshProgress();
        }
        else if ("com.prilezo.english.Audio58458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.prilezo.english.Audio58458.PlaylistManager.broadcast.ERROR".equals(action))
        {
        	String statusStr = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.STATUS");
        	// A missing status is ignored. A status name that is not a PlaylistStatus constant
        	// makes valueOf throw.
        	if (statusStr != null)
        	{
	        	PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
	        	switch(status)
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
