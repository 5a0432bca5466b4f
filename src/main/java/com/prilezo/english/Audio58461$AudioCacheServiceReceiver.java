package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service
 */
public class Audio58461$AudioCacheServiceReceiver
    extends BroadcastReceiver {
	Audio58461 activity;

    /**
     * Every broadcast is ignored here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
	}
}
