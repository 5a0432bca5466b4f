/*
 * Applies Audio58467_PlaylistManager broadcasts to the player screen. A loaded or expanded
 * playlist replaces the screen's playlist, takes the stored repeat mode and play order, is
 * attached to the service and redrawn; a missing saved playlist starts an expansion; an expansion
 * error hides the refresh spinner. The new playlist is read from the manager's static
 * current-playlist slot rather than from the intent, and PLAYLIST_SAVED causes no change.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58467$PlaylistManagerReceiver extends BroadcastReceiver {

   final Audio58467 activity;


   public Audio58467$PlaylistManagerReceiver(Audio58467 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean syncService;
      RepeatMode repeatMode;
      PlayOrder playlistMode;
      Playlist loaded;
      if("com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // && binds tighter than ||, so the service is synced only when it is bound and holds
         // either no playlist or one that isSamePlaylist matches. For example, a bound service
         // with a null playlist gives true, and one holding another list gives false.
         if(this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
            syncService = false;
         } else {
            syncService = true;
         }

         repeatMode = this.activity.getRepeatMode();
         playlistMode = this.activity.getPlaylistMode();
         loaded = Audio58467_PlaylistManager.getCurrentPlaylist();
         // A null slot leaves the screen's playlist, list and service untouched.
         if(loaded != null) {
            this.activity.playlist = loaded;
            // The stored preferences win over whatever modes the loaded playlist carries.
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlayOrder(playlistMode);
            this.activity.attachPlaylist(this.activity.playlist);
            this.activity.refreshList(this.activity.getListView());
            this.activity.refreshIndicators();
            // A loaded playlist is written back at once; the expanded branch doesn't do this, and
            // expandPlaylist sends SAVE_AFTER_EXPANDING with its request instead.
            this.activity.savePlaylist();
            if(syncService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refresh();
            }

            this.activity.updateSeekBar();
            if(this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
               this.activity.startBlinking();
            }
         }
      } else if("com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         this.activity.expandPlaylist();
      } else if("com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         if(this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
            syncService = false;
         } else {
            syncService = true;
         }

         repeatMode = this.activity.getRepeatMode();
         playlistMode = this.activity.getPlaylistMode();
         loaded = Audio58467_PlaylistManager.getCurrentPlaylist();
         if(loaded != null) {
            this.activity.playlist = loaded;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlayOrder(playlistMode);
            this.activity.attachPlaylist(this.activity.playlist);
            this.activity.refreshList(this.activity.getListView());
            this.activity.refreshIndicators();
            if(syncService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refresh();
            }
         }

         // The spinner hides even when the slot was empty, so an expansion that yields nothing
         // can't leave it running.
         this.activity.hideRefreshProgress();
      } else if(!"com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         if("com.prilezo.english.Audio58467.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.STATUS");
            if(status != null) {
               // The status extra must name a PlaylistStatus constant or valueOf throws; only
               // ERROR_EXPANDING has an effect.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch(playlistStatus) {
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
}
