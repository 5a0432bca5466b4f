/*
 * Applies the results of the Audio58454_PlaylistManager service to the screen. A loaded or
 * expanded playlist is taken from the manager's static current-playlist slot, given the screen's
 * stored repeat and shuffle modes, handed to the bound service and shown in the list. A failed
 * load falls back to expandPlaylist, and an expand error only hides the refresh spinner. Saved
 * notices need no work.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
Receives the broadcasts of the Audio58454_PlaylistManager service.
*/
public class Audio58454$PlaylistManagerReceiver extends BroadcastReceiver {
  final Audio58454 activity;

  public Audio58454$PlaylistManagerReceiver(Audio58454 activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String resultAction = intent.getAction();

    if("com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(resultAction)) {
      // This is computed before the playlist is replaced. The service counts as playing this list
      // when it has no playlist or holds one equal to the old list, and only in that case is it
      // handed the new list below.
      boolean isPlayingPlaylist =
        activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

      // The modes are read from preferences before the swap, so the playlist coming from the
      // manager takes on the screen's modes instead of whatever it carries.
      RepeatMode previousRepeatMode = activity.getRepeatMode();
      PlayOrder previousPlayOrder = activity.getPlaylistMode();

      Playlist remotePlaylist = Audio58454_PlaylistManager.getCurrentPlaylist();
      if(remotePlaylist != null) {
        activity.playlist = remotePlaylist;

        // Re-apply the global settings
        activity.playlist.setRepeatMode(previousRepeatMode);
        activity.playlist.setPlayOrder(previousPlayOrder);

        activity.bindPlaylist(activity.playlist);

        activity.updateList(activity.getListView());

        activity.updateModeIndicators();

        // Only the loaded path saves here; an expanded list is saved by the manager itself,
        // because expandPlaylist sends SAVE_AFTER_EXPANDING.
        activity.savePlaylist();

        if(isPlayingPlaylist) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }

        activity.updateProgress();

        // A paused track of this list starts blinking again after the swap, because the view state
        // was rebuilt.
        if(activity.audioService != null && activity.isPlayingCurrentPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
          activity.startBlinking();
        }
      }
    }
    else if("com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(resultAction)) {
      // No stored list could be loaded, so the list is expanded from scratch and the result comes
      // back here as PLAYLIST_EXPANDED.
      activity.expandPlaylist();
    }           
    else if("com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(resultAction)) {
      boolean isPlayingPlaylist = activity.audioService != null &&
        (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

      RepeatMode previousRepeatMode = activity.getRepeatMode();
      PlayOrder previousPlayOrder = activity.getPlaylistMode();

      Playlist remotePlaylist = Audio58454_PlaylistManager.getCurrentPlaylist();
      if(remotePlaylist != null) {
        activity.playlist = remotePlaylist;

        // Re-apply the global settings
        activity.playlist.setRepeatMode(previousRepeatMode);
        activity.playlist.setPlayOrder(previousPlayOrder);

        activity.bindPlaylist(activity.playlist);

        activity.updateList(activity.getListView());

        activity.updateModeIndicators();

        if(isPlayingPlaylist) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
      }

      // The spinner is hidden even when no playlist came back, so a failed expand does not leave
      // it spinning.
      activity.hideProgressIndicator();
    }
    else if("com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(resultAction)) {
      // Nothing to do once the playlist is saved
    }
    else if("com.prilezo.english.Audio58454.PlaylistManager.broadcast.ERROR".equals(resultAction)) {
      String playlistStatusText = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.STATUS");
      if(playlistStatusText != null) {
        // The STATUS extra must be the exact name of a PlaylistStatus constant; statuses other
        // than ERROR_EXPANDING are ignored.
        PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
        switch(status) {
          case ERROR_EXPANDING:
            // The user can retry expanding the current playlist
            activity.hideProgressIndicator();
            break;
          default:
            break;
        }
      }
    }
  }
}
