package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Has no effect on receipt, and Audio58452 never registers it.
 */
public class Audio58452$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio58452 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts need no handling here
	}

}
