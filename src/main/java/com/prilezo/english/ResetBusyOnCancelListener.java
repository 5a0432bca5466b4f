/*
 * Dialog cancel listener for an Audio58451 screen that only clears its showingTrackInfo flag. The
 * track-info text fields, fetch task and dialogs are left untouched, and ResetBusyOnClickListener
 * does the same for a button click.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class ResetBusyOnCancelListener
      implements
         DialogInterface.OnCancelListener {
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58451 audio;

   // ===========================================================
   // Constructors
   // ===========================================================

   ResetBusyOnCancelListener(final Audio58451 pAudio) {
      this.audio = pAudio;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override final public void onCancel(final DialogInterface pDialog) {
      this.audio.showingTrackInfo = false;
   }
}
