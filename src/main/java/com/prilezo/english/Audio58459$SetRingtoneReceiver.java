package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives status messages from SetRingtoneService.
 */
public class Audio58459$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio58459 activity;

    /**
     * Creates a new instance of this BroadcastReceiver.
     * @param activity Activity which can be updated when messages are received.
     */
    public Audio58459$SetRingtoneReceiver(Audio58459 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action is ignored.
        String action = intent.getAction();
        if ("com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            // Nothing to update
        }
        else if ("com.prilezo.english.SetRingtoneService.ERROR".equals(action))
        {
            // Nothing to update
        }
    }
}
