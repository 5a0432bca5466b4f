/*
 * Listens for the ringtone service's success and error broadcasts while the activity is started;
 * onStart registers it and onStop unregisters it.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58466$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio58466 activity;

	public Audio58466$SetRingtoneReceiver(Audio58466 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Neither result is acted on here
		if ("com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.prilezo.english.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
