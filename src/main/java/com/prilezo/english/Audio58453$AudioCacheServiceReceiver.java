package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Has no effect on receipt, and Audio58453 never registers it.
 */
public class Audio58453$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio58453 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts need no handling here
	}

}
