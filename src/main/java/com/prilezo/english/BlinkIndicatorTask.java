/*
 * Runnable that flips the current-time view of an Audio58452 screen between visible and invisible,
 * one step per run. It uses the screen's blinkVisible field as the shared toggle state.
 */
package com.prilezo.english;

import android.view.View;

final class BlinkIndicatorTask
   implements Runnable
{
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58452 audio;

   // ===========================================================
   // Constructors
   // ===========================================================

   BlinkIndicatorTask( final Audio58452 pAudio )
   {
      this.audio = pAudio;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override final public void run()
   {
      // While the view is null nothing happens, and the toggle flag keeps its value.
      if( this.audio.currentTimeView != null )
      {
         if( this.audio.blinkVisible )
            this.audio.currentTimeView.setVisibility( View.VISIBLE );
         else
            this.audio.currentTimeView.setVisibility( View.INVISIBLE );
         // The flag is flipped after it is applied, so the next run shows the opposite state; two
         // runs make one full blink.
         this.audio.blinkVisible = ( ! this.audio.blinkVisible );
      }
   }
}
