/*
 * Runnable that scrolls a ScrollView vertically to the offset stored in trackInfoScrollY of an
 * Audio58451 screen, keeping the horizontal position at 0.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class ScrollToPositionTask
      implements
         Runnable {
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58451  audio;
   final ScrollView  view;

   // ===========================================================
   // Constructors
   // ===========================================================

   ScrollToPositionTask(final Audio58451 pAudio,final ScrollView pView) {
      this.audio = pAudio;
      this.view = pView;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override
   public final void run() {
      // The offset is read when run executes, not at construction, so a value stored after the
      // task was created still applies.
      this.view.scrollTo(0, this.audio.trackInfoScrollY);
   }
}
