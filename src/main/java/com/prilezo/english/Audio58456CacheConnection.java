/*
 * Receives bind events for the audio cache service. Connecting stores the service on Audio58456,
 * marks it bound and requests the cache file. Disconnecting clears the flag and the list loader.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio58456CacheConnection implements ServiceConnection {
    final Audio58456 owner;

    Audio58456CacheConnection(Audio58456 activity) {
        owner = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The casts throw unless the binder is a ServiceBinder holding an AudioCacheService.
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        owner.cacheServiceBound = true;
        owner.audioCacheService.requestPlay("Audio58456_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        owner.cacheServiceBound = false;
        Audio58456.clearListLoader(owner);
    }
}
