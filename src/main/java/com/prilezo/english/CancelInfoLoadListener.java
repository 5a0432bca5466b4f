/*
 * Cancel listener for the loading dialog of an Audio58451 screen. Cancelling stops the pending
 * fetch task, forgets the item it was for and removes dialog 3.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class CancelInfoLoadListener
      implements
         DialogInterface.OnCancelListener {
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58451 audio;

   // ===========================================================
   // Constructors
   // ===========================================================

   CancelInfoLoadListener(final Audio58451 pAudio) {
      this.audio = pAudio;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override final public void onCancel(final DialogInterface pDialog) {
      // With no fetch pending the listener does nothing: trackInfoItem stays set and removeDialog
      // is not called.
      if (this.audio.fetchTask != null) {
         this.audio.fetchTask.cancel(true);
         this.audio.fetchTask = null;
         this.audio.trackInfoItem = null;
         this.audio.removeDialog(3);
      }
   }
}
