/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered by the activity in
 * onStart. onReceive reads the action but makes no change to the activity.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58456$SetRingtoneReceiver extends BroadcastReceiver
{
  final Audio58456 activity;

  public Audio58456$SetRingtoneReceiver(Audio58456 paramAudio)
  {
    this.activity = paramAudio;
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String str = paramIntent.getAction();
    if (!"com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(str))
    {
      "com.prilezo.english.SetRingtoneService.ERROR".equals(str);
    }
  }
}
