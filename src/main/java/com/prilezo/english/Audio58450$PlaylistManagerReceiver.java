/*
 * Reacts to broadcasts from the playlist manager service, which loads, expands and saves this
 * screen's playlist. A loaded or expanded playlist is taken from the manager's static current
 * playlist and given the stored repeat and play-order modes. It is then merged with whatever the
 * audio service is playing and shown in the list. When no saved copy is loaded, the screen asks
 * for an expansion from resources instead. An expansion result or an expansion error hides the
 * refresh progress.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58450$PlaylistManagerReceiver
	extends BroadcastReceiver {
	
		final Audio58450 activity;
	
		/*
		 * Constructor
		 */
		public Audio58450$PlaylistManagerReceiver(Audio58450 activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Returns null for a missing or unrecognized status, so an error broadcast with an unknown
		 * status is ignored.
		 */
		private static PlaylistStatus parseStatus(String statusString) {
			if (statusString == null) {
				return null;
			}
			try {
				return PlaylistStatus.valueOf(statusString);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

    	@Override 
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilezo.english.Audio58450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// The check runs before activity.playlist is replaced, so it compares the
            	// service's list with the screen's previous playlist. A service holding no
            	// playlist counts as compatible, but an unbound service never does.
            	boolean isCompatible = (activity.audioService != null &&
            			(activity.audioService.getPlaylist() == null ||
            				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) ?
            				true : false;
            	// The modes are read from preferences and forced onto the new playlist, overriding
            	// whatever the loaded object carries.
            	RepeatMode repeatMode = activity.getRepeatMode();
            	PlayOrder shuffleMode = activity.getShuffleMode();
            	Playlist playlist = Audio58450_PlaylistManager.getCurrentPlaylist();
            	if (playlist != null) {
            		activity.playlist = playlist;
            		activity.playlist.setRepeatMode(repeatMode);
            		activity.playlist.setPlayOrder(shuffleMode);
            		activity.mergeWithServicePlaylist(activity.playlist);
            		activity.updateList(activity.getListView());
            		activity.updateModeIndicators();
    				// Only the load path saves here. The expand path relies on the
    				// SAVE_AFTER_EXPANDING flag that expandPlaylist sends.
    				activity.savePlaylist();
            		if (isCompatible)
            		{
            			activity.audioService.setPlaylist(activity.playlist);
            			activity.audioService.refresh();
            		}
    				// The progress update runs after the service refresh, so the bar reflects the
    				// playlist just handed over.
    				activity.updateProgress();
        			// A paused service blinks the time display after the refresh.
        			if (activity.audioService != null &&
        					activity.isPlayingPlaylist() &&
        					activity.audioService.getState() ==
        						PlayerState.Paused) {
        				activity.startBlinking();
        			}
            	}
            } else if ("com.prilezo.english.Audio58450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved playlist was usable, so the screen asks the manager to build one from
            	// the resource arrays. The PLAYLIST_EXPANDED reply below handles the result.
            	activity.expandPlaylist();
            } else if ("com.prilezo.english.Audio58450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean isCompatible = (activity.audioService != null &&
            			(activity.audioService.getPlaylist() == null ||
            				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            				? true : false;
            	RepeatMode repeatMode = activity.getRepeatMode();
            	PlayOrder shuffleMode = activity.getShuffleMode();
            	Playlist playlist = Audio58450_PlaylistManager.getCurrentPlaylist();
            	if (playlist != null) {
            		activity.playlist = playlist;
            		activity.playlist.setRepeatMode(repeatMode);
            		activity.playlist.setPlayOrder(shuffleMode);
            		activity.mergeWithServicePlaylist(activity.playlist);
            		activity.updateList(activity.getListView());
            		activity.updateModeIndicators();
            		if (isCompatible) {
            			activity.audioService.setPlaylist(activity.playlist);
            			activity.audioService.refresh();
            		}
            	}
     			// This runs even when no playlist came back, so the spinner is removed after every
     			// expansion reply.
     			activity.hideProgressIndicator();
            } else if ("com.prilezo.english.Audio58450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.prilezo.english.Audio58450.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusString = intent.getStringExtra(
            			"com.prilezo.english.PlaylistManager.extra.STATUS");
            	PlaylistStatus status = parseStatus(statusString);
            	if (status != null) {
            		switch (status) {
                	// Only an expansion error clears the progress. Every other status is accepted
                	// and ignored.
                	case ERROR_EXPANDING:
                		activity.hideProgressIndicator();
                		break;
              		default:
            		}
            	}
            }
        }
    }
