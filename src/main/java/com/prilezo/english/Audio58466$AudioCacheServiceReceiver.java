/*
 * Receiver holding the playlist activity in a field; onReceive only reads that field into a local
 * and takes no other action.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58466$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio58466 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio58466 activity = this.activity;
	}
}
