package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Accepts cache service broadcasts and ignores every one of them.
 */
public class Audio58459$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio58459 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache service broadcasts need no handling here
    }
}
