/*
 * Receives ringtone results for Audio58458, which registers a new instance in onStart for the two
 * SetRingtoneService actions and unregisters it in onStop.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. Neither action changes
 * the activity.
 */
public class Audio58458$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio58458 activity;

    public Audio58458$SetRingtoneReceiver(Audio58458 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // An intent with no action, or with any other action, falls through without effect.
        String action = intent.getAction();
        if (!"com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.prilezo.english.SetRingtoneService.ERROR".equals(action);
        }
    }
}
