/*
 * Listens for the ringtone service's success and error results while Audio58452 is started, and
 * makes no change for either.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58452$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio58452 activity;

	public Audio58452$SetRingtoneReceiver(Audio58452 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Neither result needs an update of the activity
		if ("com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.prilezo.english.SetRingtoneService.ERROR".equals(action)) {

		}
	}

}
