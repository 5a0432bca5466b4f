/*
 * Dialog click listener for an Audio58451 screen that clears showingTrackInfo on any button.
 * pWhich is not consulted, so positive, negative and neutral clicks act alike, and nothing else on
 * the screen changes.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class ResetBusyOnClickListener
      implements
         DialogInterface.OnClickListener {
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58451 audio;

   // ===========================================================
   // Constructors
   // ===========================================================

   ResetBusyOnClickListener(final Audio58451 pAudio) {
      this.audio = pAudio;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override final public void onClick(final DialogInterface pDialog,final int pWhich) {
      this.audio.showingTrackInfo = false;
   }
}
