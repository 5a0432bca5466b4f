/*
 * Seek-bar listener for an Audio58451 screen. It turns user drags into seeks on the player service
 * and shows the dragged position as the current time, while progress changes made by code and
 * touch start or stop are ignored.
 */
package com.prilezo.english;

import android.widget.SeekBar;

final class ProgressSeekListener
   implements
     SeekBar.OnSeekBarChangeListener
{
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58451 audio;

   // ===========================================================
   // Constructors
   // ===========================================================

   ProgressSeekListener( final Audio58451 pAudio )
   {
      this.audio = pAudio;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override final public void onProgressChanged( final SeekBar pSeekBar,final int pProgress,final boolean pFromUser )
   {
      // Filtering on pFromUser stops programmatic setProgress calls from being sent back to the
      // service as seeks.
      if( pFromUser )
      {
         if( this.audio.audioService != null )
         {
            // With a service present, the label follows the drag even when the playlist is not
            // playing, but the seek is sent only while it is. With no service, neither happens.
            if( this.audio.isPlaylistPlaying() )
               this.audio.audioService.seekTo( pProgress );
            this.audio.setCurrentTime( TimeFormatter.format( pProgress ) );
         }
      }
   }

   @Override final public void onStartTrackingTouch( final SeekBar pSeekBar )
   {
      // ignore
   }

   @Override final public void onStopTrackingTouch( final SeekBar pSeekBar )
   {
      // ignore
   }
}
