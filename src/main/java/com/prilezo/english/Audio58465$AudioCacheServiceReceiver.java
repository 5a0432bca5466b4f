/*
 * Receives broadcasts on behalf of the Audio58465 held in its field; onReceive only copies that
 * reference into a local and changes nothing.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58465$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio58465 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio58465 activity = this.activity;
	}
}
