/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist is
 * taken from the manager's static current playlist, given the stored repeat and play order, synced
 * with the audio service and shown in the list. A failed load starts an expansion instead, and an
 * expansion error only stops the refresh spinner.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58462$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio58462	activity;
	
	public Audio58462$PlaylistManagerReceiver(Audio58462 activity)
	{
		super();
		
		this.activity	= activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// serviceSync is decided against activity.playlist before that field is replaced below, so
		// it compares the service with the playlist shown until now.
		boolean	serviceSync	= true;
		String	action	= intent.getAction();
		
		if ("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// The service follows the loaded playlist only if it has none or already plays this one.
			if (activity.audioService == null  ||  activity.audioService.getPlaylist() != null  &&  !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				serviceSync	= false;
			}
			// Repeat and play order come from preferences, not from the loaded playlist, so the
			// user's last choice wins.
			RepeatMode		repeatMode	= activity.getRepeatMode();
			PlayOrder		playOrder	= activity.getPlaylistMode();
			Playlist		playlist	= Audio58462_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null) {
				activity.playlist	= playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				Audio58462.syncServicePlaylist(activity, activity.playlist);
				Audio58462.refreshList(activity, activity.getListView());
				Audio58462.updateModeIcons(activity);
				// Only the loaded branch saves the playlist; the expanded branch below does not.
				activity.savePlaylist();
				if (serviceSync) {
					// serviceSync can only still be true if audioService was non-null when it was
					// checked, so this call has no null test of its own.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// Restarts the blinking time when the service is paused on this playlist.
				if (activity.audioService != null  &&  activity.isPlayingPlaylist()  &&  activity.audioService.getState() == PlayerState.Paused) {
					Audio58462.startTimeBlinking(activity);
				}
			}
		} 
		 else 

		if ("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be used, so the activity expands one from the track
			// resources; the manager later answers with PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} 
		 else 

		if ("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService == null  ||  activity.audioService.getPlaylist() != null  &&  !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				serviceSync	= false;
			}
			RepeatMode		repeatMode	= activity.getRepeatMode();
			PlayOrder		playOrder	= activity.getPlaylistMode();
			Playlist		playlist	= Audio58462_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null) {
				activity.playlist	= playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				Audio58462.syncServicePlaylist(activity, activity.playlist);
				Audio58462.refreshList(activity, activity.getListView());
				Audio58462.updateModeIcons(activity);
				if (serviceSync) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Runs even when no playlist came back, so the spinner stops after any expansion
			// result.
			activity.hideRefreshProgress();
		} 
		 else 

		if ("com.prilezo.english.Audio58462.PlaylistManager.broadcast.ERROR".equals(action)) {
			String	    statusString	= intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.STATUS");
			PlaylistStatus	status;
			
			if (statusString != null) {
				// valueOf throws if STATUS does not name a PlaylistStatus constant; a missing
				// extra skips the switch.
				status		= PlaylistStatus.valueOf(statusString);
				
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
