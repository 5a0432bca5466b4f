/*
 * Links Audio58459 to the cache service: on connect it stores the service, sets playbackStarted
 * and loads this activity's own cache file, and on disconnect it clears playbackStarted.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
	final Audio58459 activity;

	CacheServiceConnection4(Audio58459 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder)service;
		activity.audioCacheService = (AudioCacheService)binder.getService();
		activity.playbackStarted = true;
		// The field is assigned before loadCache runs, so code reading activity.audioCacheService
		// during the load already sees the service.
		activity.audioCacheService.loadCache("Audio58459_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.playbackStarted = false;
	}
}
