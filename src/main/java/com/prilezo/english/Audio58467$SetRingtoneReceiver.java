/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, which the player screen
 * registers it for in onStart and unregisters in onStop, and leaves the screen unchanged.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58467$SetRingtoneReceiver extends BroadcastReceiver {

   final Audio58467 activity;


   public Audio58467$SetRingtoneReceiver(Audio58467 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
         "com.prilezo.english.SetRingtoneService.ERROR".equals(action);
      }

   }
}
