package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache-service broadcasts; onReceive ignores every one.
 */
public class Audio58451$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio58451 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Broadcasts from the audio cache service need no handling here
	}
}
