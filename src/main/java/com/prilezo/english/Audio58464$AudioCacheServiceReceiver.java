/*
 * Broadcast receiver that holds the playlist activity in its activity field; onReceive only reads
 * that field.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58464$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio58464 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio58464 activity = this.activity;
	}
}
