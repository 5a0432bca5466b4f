/*
 * Receives the ringtone service's broadcasts for Audio58461, which registers it in onStart and
 * unregisters it in onStop; onReceive reads the action and compares it with the RINGTONE_SET and
 * ERROR actions.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the set ringtone service
 */
public class Audio58461$SetRingtoneReceiver
		extends BroadcastReceiver {
    final Audio58461 activity;

    public Audio58461$SetRingtoneReceiver(Audio58461 activity) {
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (!"com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.prilezo.english.SetRingtoneService.ERROR".equals(action);
		}
    }
}
