package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver type for cache broadcasts. Audio58467 itself never registers one.
 */
public class Audio58467$AudioCacheServiceReceiver extends BroadcastReceiver {

   Audio58467 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
      // Cache broadcasts need no handling on this screen.
   }
}
