package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the ringtone-set and error broadcasts. It receives both, and neither
 * changes the activity.
 */
public class Audio58454$SetRingtoneReceiver extends BroadcastReceiver {
  final Audio58454 activity;

  public Audio58454$SetRingtoneReceiver(Audio58454 activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String resultAction = intent.getAction();
    if("com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(resultAction)) {
      // No action needed once the ringtone is set
    }
    else if("com.prilezo.english.SetRingtoneService.ERROR".equals(resultAction)) {
      // No action needed on an error
    }
  }
}
