/*
 * Receives the ringtone service's success and error broadcasts for the audio screen, which
 * registers it in onStart and unregisters it in onStop. Both actions are matched and left without
 * effect.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58450$SetRingtoneReceiver
	extends BroadcastReceiver {
	
		final Audio58450 activity;
	
		/*
		 * Constructor
		 */
		public Audio58450$SetRingtoneReceiver(Audio58450 activity) {
			super();
			this.activity = activity;
		}
	
		@Override 
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else
	        if ("com.prilezo.english.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}
