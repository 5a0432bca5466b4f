/*
 * Runnable that copies the player position of an Audio58452 screen into its seek bar and time
 * label. While playback continues, it posts the screen's seekUpdater again one second later.
 */
package com.prilezo.english;

final class ProgressUpdateTask
   implements Runnable
{
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58452 audio;

   // ===========================================================
   // Constructors
   // ===========================================================

   ProgressUpdateTask( final Audio58452 pAudio )
   {
      this.audio = pAudio;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override final public void run()
   {
      if( this.audio.audioService != null )
      {
       if(( this.audio.seekBar != null ))
       {
	      final int pos = this.audio.audioService.getPosition();
	      // A position of -1 is still passed to setProgress, but the label shows 0:00 instead of a
	      // formatted -1.
	      if( pos != -1 )
	      {
	         this.audio.seekBar.setProgress( pos );
	         Audio58452.setCurrentTime( this.audio, Audio58452.formatTime( pos ) );
	      }
	      else
	      {
	         this.audio.seekBar.setProgress( pos );
	         Audio58452.setCurrentTime( this.audio, "0:00" );
	      }

	      // Once the service is not playing, no further post is made, and updates stop until
	      // seekUpdater is posted again from elsewhere.
	      if( this.audio.audioService.isPlaying() )
	         this.audio.seekBar.postDelayed( this.audio.seekUpdater, 1000L );
       }
       else
       {
          // Without a seek bar, the static updateSeekBar is called instead and nothing is
          // reposted.
          Audio58452.updateSeekBar();
       }
      }
   }
}
