/*
 * Connects an Audio58452 screen to the player service and brings the two into agreement on
 * connect. In order, it stores the service, marks it bound, runs the screen's connect hook,
 * updates the seek bar and starts blinking when playback is paused. It then reconciles the two
 * playlists, may start the first track on the first load, and finally refreshes the screen.
 * Disconnecting only clears the bound flag.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2
      implements
         ServiceConnection {

   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58452 audio;

   // ===========================================================
   // Constructors
   // ===========================================================

   PlayerServiceConnection2(final Audio58452 pAudio)
   {
      this.audio = pAudio;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override
   public final void onServiceConnected(final ComponentName pClass,final IBinder pService)
   {
      this.audio.audioService = (AudioService)( (ServiceBinder)pService ).getService();
      this.audio.serviceBound = true;

      this.audio.onAudioServiceConnected();
      Audio58452.updateSeekBar();
      final PlayerState state = this.audio.audioService.getState();
      if( state == PlayerState.Paused )
         Audio58452.startBlinking(this.audio);

      // Without a screen playlist, both reconciliation and the first-load step are skipped, but
      // the screen is still refreshed below.
      if( ( this.audio.playlist != null ) && ( this.audio.audioService != null ) ) {
         final Playlist servicePl = this.audio.audioService.getPlaylist();
         // A missing or empty service playlist is replaced by this screen's list and reloaded.
         // When both hold the same list, this screen takes the service's list instead and points the
         // adapter at it.
         if(( servicePl == null )||( servicePl.size() == 0 ))
         {
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.refresh();
            this.audio.audioService.setAutoResume(Audio58452.isAutoResume());
         }
         else if (this.audio.playlist.isSamePlaylist(servicePl))
         {
            // After this, the screen, its adapter and the service all refer to the same Playlist
            // object.
            this.audio.playlist = servicePl;
            this.audio.audioService.refresh();
            this.audio.audioService.setAutoResume(Audio58452.isAutoResume());
            final PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
            if( adapter != null )
               adapter.setPlaylist( servicePl );
         }

         // The first track starts only on the first load, after the playlists have been
         // reconciled.
         if (this.audio.firstLoad) {
            // Example: a stopped service plays the first track, and so does one paused on a
            // different list; a service paused on this list, or playing, is left alone.
            if (this.audio.audioService.isStopped() || (this.audio.audioService.isPaused() && !this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist())))
               Audio58452.playFirstTrack(this.audio);
            // The flag is cleared whether or not a track was started.
            Audio58452.clearFirstLoad(this.audio);
         }
      }

      Audio58452.refreshScreen(this.audio);
   }

   @Override
   public final void onServiceDisconnected(final ComponentName pClass)
   {
      // audioService keeps its last reference here, so code that only tests it for null still sees
      // a service after disconnection.
      this.audio.serviceBound = false;
   }
}
