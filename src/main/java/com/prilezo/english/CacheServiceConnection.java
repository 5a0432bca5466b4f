/*
 * Connects the activity to the cache service. On connect it stores the service, marks the activity
 * initialized and calls requestPlay with a fixed data file name. On disconnect it clears the flag,
 * the cache controller and the service.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
	final Audio58449 audio;
	
	CacheServiceConnection( Audio58449 audio )
	{
		super();
		
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected( ComponentName name, IBinder binder )
	{
		audio.cacheService = (AudioCacheService) ( (ServiceBinder) binder ).getService();
		
		audio.initialized = true;
		
		audio.cacheService.requestPlay( "Audio58449_cache.dat" );
		
	}
	
	@Override
	public final void onServiceDisconnected( ComponentName name )
	{
		audio.initialized = false;
		audio.cacheController = null;
		audio.cacheService = null;
	}
}
