/*
 * Receives the ringtone service's two result broadcasts for the activity, which registers it in
 * onStart and unregisters it in onStop; both branches match the action and return without acting.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58462$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio58462	activity;
	
	public Audio58462$SetRingtoneReceiver(Audio58462 activity)
	{
		super();
		
		this.activity	= activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String	action	= intent.getAction();

		if ("com.prilezo.english.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} 
		 else 
		 
		if ("com.prilezo.english.SetRingtoneService.ERROR".equals(action)) {

		}
	}
}
