/*
 * Reacts to the playlist manager service's results by swapping the screen's playlist. The loaded
 * and expanded broadcasts both check whether the service has no playlist or the same one, then
 * take the manager's shared current playlist. They copy the saved repeat and shuffle modes onto
 * it, push it to the list and indicators, and hand it to the service when the check passed. After
 * a load the list is also saved back, and the seek bar and paused blinking are restored; after an
 * expansion the refresh spinner is hidden. A failed load starts an expansion instead, and an
 * expansion error hides the spinner; any other action, such as the saved broadcast, has no effect.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58451$PlaylistManagerReceiver extends BroadcastReceiver
{
	/**
	 * The activity whose playlist field this receiver replaces; it is fixed at construction.
	 */
	final Audio58451 activity;

	public Audio58451$PlaylistManagerReceiver(Audio58451 activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Respond to the received broadcast
		String action = intent.getAction();

		if("com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// A service with no playlist counts as playing, so it is handed the new list as well
			// as a service that already holds the same playlist.
			boolean playing = false;
			if(activity.audioService != null)
			{
				if(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
				{
					playing = true;
				}
			}

			// The modes are read before the swap, from shared preferences, so the new playlist
			// keeps the user's choices rather than whatever it was loaded with.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();

			// Use the new playlist
			Playlist newPlaylist = Audio58451_PlaylistManager.getCurrentPlaylist();
			// When the manager has no current playlist, the old playlist and the screen stay
			// untouched.
			if(newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				// updatePlaylist moves the service's current track index and player state onto the
				// new list when the service plays the same playlist. It leaves the service alone
				// when the service plays a different playlist.
				activity.updatePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateIndicators();
				// This sends the freshly loaded list back through the manager's save action.
				activity.savePlaylist();

				if(playing)
				{
					// audioService is non-null here, because playing can only be true when it was
					// non-null above.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updateSeekBar();

				if(activity.audioService != null)
				{
					// The earlier calls may have stopped blinking, so a paused player starts the
					// elapsed-time blink again.
					if(activity.isPlaylistPlaying())
					{
						// Stop the progress timer if the player is paused
						if(activity.audioService.getState() == PlayerState.Paused)
						{
							activity.startBlinking();
						}
					}
				}
			}
		}
		else if("com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// With no stored playlist, the list is built by expanding the resource arrays instead;
			// the result arrives as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		}
		else if("com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean playing = false;
			if(activity.audioService != null)
			{
				if(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
				{
					playing = true;
				}
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();

			// Use the new playlist
			Playlist newPlaylist = Audio58451_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				activity.updatePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateIndicators();

				if(playing)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// The spinner is hidden even when the manager returned no playlist, so a failed
			// expansion does not leave it spinning.
			activity.hideRefreshProgress();
		}
		else if("com.prilezo.english.Audio58451.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.STATUS");
			if(status != null)
			{
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant.
				PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
				switch(errorStatus)
				{
					// Only the expansion error ends the refresh spinner; every other status is
					// ignored.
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
