/*
 * Broadcast receiver that keeps a reference to the audio screen but does nothing with any
 * broadcast it receives.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58450$AudioCacheServiceReceiver
	extends BroadcastReceiver {
		
		Audio58450 activity;

		@Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
