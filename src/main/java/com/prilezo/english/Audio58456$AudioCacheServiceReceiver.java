/*
 * Broadcast receiver that keeps an Audio58456 in its activity field; its onReceive has an empty
 * body, so no intent it receives changes anything.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58456$AudioCacheServiceReceiver extends BroadcastReceiver
{
  Audio58456 activity;

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
  }
}
