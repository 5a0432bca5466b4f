package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//-------------------------------------------------------------------------------------------------

final class CacheServiceConnectionAlt2 implements ServiceConnection
{
	/**
	 * Binds the activity to the audio cache service and asks it to play from the named cache file.
	 */
	final Audio58463 activity;
	
//-------------------------------------------------------------------------------------------------

	CacheServiceConnectionAlt2(final Audio58463 activity)
	{
		this.activity = activity;
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		// We've bound to Service, cast the IBinder and get the reference.
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		// Set before requestPlay. Only a disconnect clears it, and the disconnect also releases
		// the cache controller reference.
		activity.autoPlayPending = true;
		
		activity.audioCacheService.requestPlay("Audio58463_cache.dat");
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		activity.autoPlayPending = false;
		activity.trackInfoLoader = null;
	}

//-------------------------------------------------------------------------------------------------

}
