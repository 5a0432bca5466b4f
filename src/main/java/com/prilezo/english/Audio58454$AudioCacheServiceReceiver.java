/*
 * Ignores every broadcast it receives, because onReceive does nothing with the context or the
 * intent.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58454$AudioCacheServiceReceiver extends BroadcastReceiver {
  Audio58454 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Cache broadcasts need no handling here
  }
}
