/*
 * Hands the bound cache service to its activity, marks it bound and loads that activity's cache
 * file; when the service disconnects, the flag is cleared before clearCacheBinding runs.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt3 implements ServiceConnection {

	final Audio58466 activity;

	CacheServiceConnectionAlt3(Audio58466 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {

		activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
		activity.cacheBound = true;

		activity.cacheService.loadCache("Audio58466_cache.dat");

	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.cacheBound = false;
		activity.clearCacheBinding();
	}
}
