/*
 * Runnable that closes dialog 3 of an Audio58451 screen and shows the unable_to_get_track_info
 * string as a long toast. It sets no track-info field and leaves fetchTask and trackInfoItem as
 * they were.
 */
package com.prilezo.english;

import android.widget.Toast;

final class UnableToGetInfoTask
      implements
         Runnable {
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58451 audio;

   // ===========================================================
   // Constructors
   // ===========================================================

   UnableToGetInfoTask(final Audio58451 pAudio) {
      this.audio = pAudio;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
   }
}
