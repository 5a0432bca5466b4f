/*
 * Reacts to the playlist manager's results for the audio activity. A loaded or expanded list,
 * taken from the manager's static slot, replaces the activity's playlist and receives the
 * persisted repeat mode and play order. It is then shown in the list and the indicators, and
 * pushed to the audio service when the service held the old list or none. A failed load starts an
 * expansion, and an expansion that finishes or fails with ERROR_EXPANDING hides the refresh
 * spinner.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58449$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio58449 audio;

    public Audio58449$PlaylistManagerReceiver(Audio58449 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// True only when a service is connected and it has no playlist or holds the same
			// playlist as the activity. It is computed before the field is replaced, so it
			// compares against the old list. A true value also guarantees that audioService is
			// non-null further down.
			boolean isServicePlaylist = !(audio.audioService == null ? true : (audio.audioService.getPlaylist() != null && ! audio.audioService.getPlaylist().isSamePlaylist(audio.playlist)));
        	// Read from preferences before the swap and copied onto the new list, so a loaded list
        	// cannot override the modes the user stored.
        	RepeatMode repeatMode = audio.getRepeatMode();
        	PlayOrder playOrder = audio.getPlayOrder();
			Playlist newList = Audio58449_PlaylistManager.getPlaylist();
			if (newList != null) {
				audio.playlist = newList;

				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlayOrder(playOrder);

	            audio.applyPlaylist(audio.playlist);

	            audio.updateList(audio.getListView());

	            audio.updateShuffleIndicator(audio.getPlayOrder());
	            audio.updateRepeatIndicator(audio.getRepeatMode());

				// Only the loaded branch saves here; the expansion request already asks the
				// manager to save through SAVE_AFTER_EXPANDING.
				audio.savePlaylist();
				if (isServicePlaylist) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();				
				}

	            audio.updateSeekBar();

	            // A paused service on this list gets its time display blinking again;
	            // updateSeekBar does not start the blinking itself.
	            if (audio.audioService != null && audio.isPlayingPlaylist() && audio.audioService.getState() == PlayerState.Paused) {
	            	audio.startBlinking();
	            }
            }
        } else if ("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// Nothing usable was loaded, so the list is rebuilt from the resource arrays through
        	// an expand request.
        	audio.expandPlaylist();
        } else if ("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isServicePlaylist = !(audio.audioService == null ? true : (audio.audioService.getPlaylist() != null && ! audio.audioService.getPlaylist().isSamePlaylist(audio.playlist)));
        	RepeatMode repeatMode = audio.getRepeatMode();
        	PlayOrder playOrder = audio.getPlayOrder();
			Playlist newList = Audio58449_PlaylistManager.getPlaylist();
			if (newList != null) {
				audio.playlist = newList;

				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlayOrder(playOrder);

	            audio.applyPlaylist(audio.playlist);

	            audio.updateList(audio.getListView());

	            audio.updateShuffleIndicator(audio.getPlayOrder());
	            audio.updateRepeatIndicator(audio.getRepeatMode());

				if (isServicePlaylist) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();				
				}
            }
            // Runs even when the manager returned no playlist, so the spinner started by
            // expandPlaylist does not stay up.
            audio.hideRefreshIndicator();
        } else if ("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            
        } else if ("com.prilezo.english.Audio58449.PlaylistManager.broadcast.ERROR".equals(action)) {
        	String statusStr = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.STATUS");
        	if (statusStr != null) {
        		// The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
        		// affects the screen.
        		PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
        		switch (status) {
	            	case ERROR_EXPANDING:
	                    audio.hideRefreshIndicator();
	            		break;
	            	default:
	            		break;
        		}
        	}
        }

    }

}
