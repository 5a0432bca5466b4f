/*
 * Lets the activity register for the ringtone service's success and error broadcasts. Both actions
 * are matched and have no handling, so receiving either leaves the screen unchanged.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58451$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio58451 activity;

	public Audio58451$SetRingtoneReceiver(Audio58451 context)
	{
		super();
		activity = context;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Respond to the received broadcast
		String action = intent.getAction();

		if("com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			// Nothing to do
		}
		else if("com.prilezo.english.SetRingtoneService.ERROR".equals(action))
		{
			// Nothing to do
		}
	}
}
