package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//-------------------------------------------------------------------------------------------------

final class AudioCacheServiceConnection implements ServiceConnection
{
	/**
	 * Binds the activity to the audio cache service and asks it to play from the named cache file.
	 */
	final Audio58462 activity;
	
//-------------------------------------------------------------------------------------------------

	AudioCacheServiceConnection(final Audio58462 activity)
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
		// the playlist loader reference.
		activity.restoring = true;
		
		activity.audioCacheService.requestPlay("Audio58462_cache.dat");
	}
	
//-------------------------------------------------------------------------------------------------

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		activity.restoring = false;
		Audio58462.clearPlaylistLoader(activity);
	}

//-------------------------------------------------------------------------------------------------

}
