/*
 * Receives the two result broadcasts from SetRingtoneService (set and error) for the audio
 * activity, which registers it in onStart and unregisters it in onStop; it matches each action and
 * takes no further step for either.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58449$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio58449 audio;

    public Audio58449$SetRingtoneReceiver(Audio58449 audioActivity) {
        this.audio = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.prilezo.english.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
