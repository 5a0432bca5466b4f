/*
 * Handles the playlist manager's broadcasts for the activity. A loaded or expanded playlist
 * replaces the activity's playlist and takes the repeat mode and play order from the activity's
 * getters. It is then pushed to the service, the list and the indicators. A failed load starts an
 * expansion instead. The expanded branch and an ERROR_EXPANDING status both end the refresh
 * spinner, while PLAYLIST_SAVED is matched by the filter but does nothing.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58456$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Audio58456 activity;

  public Audio58456$PlaylistManagerReceiver(Audio58456 paramAudio)
  {
    this.activity = paramAudio;
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    // Stays true only when a service exists and either has no playlist or is playing the same
    // playlist. That also guarantees audioService is non-null wherever syncService is tested
    // later.
    boolean syncService = true;
    String action = paramIntent.getAction();
    if ("com.prilezo.english.Audio58456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // only hand the new playlist to the service if it was playing the old one
      if ((this.activity.audioService == null) || ((this.activity.audioService.getPlaylist() != null)
          && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))))
        syncService = false;
      // The modes are read before the field is replaced, so any fallback inside the getters still
      // sees the old playlist. They are then stamped onto the new one.
      RepeatMode localRepeatMode = this.activity.getRepeatMode();
      PlayOrder localPlayOrder = this.activity.getPlaylistMode();
      Playlist localPlaylist = Audio58456_PlaylistManager.getCurrentPlaylist();
      if (localPlaylist != null)
      {
        this.activity.playlist = localPlaylist;
        this.activity.playlist.setRepeatMode(localRepeatMode);
        this.activity.playlist.setPlayOrder(localPlayOrder);
        Audio58456.syncServicePlaylist(this.activity, this.activity.playlist);
        Audio58456.refreshList(this.activity, this.activity.getListView());
        Audio58456.updateIndicators(this.activity);
        // Only the load branch saves here, because the expansion request already asks the manager
        // to save after expanding.
        this.activity.savePlaylist();
        if (syncService)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refresh();
        }
        this.activity.updateSeekBar();
        // A paused service restarts the blinking time label once the fresh playlist is in place.
        if ((this.activity.audioService != null) && (this.activity.isPlayingCurrentPlaylist())
            && (this.activity.audioService.getState() == PlayerState.Paused))
          Audio58456.startBlinking(this.activity);
      }
    }
    else if ("com.prilezo.english.Audio58456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // There is no saved playlist to load, so the activity rebuilds one from its resource arrays.
      this.activity.expandPlaylist();
    }
    else if ("com.prilezo.english.Audio58456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      if ((this.activity.audioService == null) || ((this.activity.audioService.getPlaylist() != null)
          && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))))
        syncService = false;
      RepeatMode localRepeatMode = this.activity.getRepeatMode();
      PlayOrder localPlayOrder = this.activity.getPlaylistMode();
      Playlist localPlaylist = Audio58456_PlaylistManager.getCurrentPlaylist();
      if (localPlaylist != null)
      {
        this.activity.playlist = localPlaylist;
        this.activity.playlist.setRepeatMode(localRepeatMode);
        this.activity.playlist.setPlayOrder(localPlayOrder);
        Audio58456.syncServicePlaylist(this.activity, this.activity.playlist);
        Audio58456.refreshList(this.activity, this.activity.getListView());
        Audio58456.updateIndicators(this.activity);
        if (syncService)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refresh();
        }
      }
      // Runs whether or not the manager returned a playlist, so the spinner is cleared after every
      // expansion.
      this.activity.hideRefreshProgress();
    }
    else if ((!"com.prilezo.english.Audio58456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.prilezo.english.Audio58456.PlaylistManager.broadcast.ERROR".equals(action)))
    {
      // Only ERROR gets here, because PLAYLIST_SAVED is excluded first. PlaylistStatus.valueOf
      // throws on a status name it does not know, and only ERROR_EXPANDING leads to any action.
      String str = paramIntent.getStringExtra("com.prilezo.english.PlaylistManager.extra.STATUS");
      if (str != null)
      {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str);
        switch (localPlaylistStatus)
        {
        case ERROR_EXPANDING:
          this.activity.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
