/*
 * Ties the Audio58458 to its cache service. On connect it takes the service from the binder, marks
 * it bound and loads that activity's cache file. On disconnect it clears the flag and calls
 * clearCacheService.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection
{
    final Audio58458 audio;

    CacheServiceConnection3(Audio58458 a)
    {
        audio = a;
    }

    @Override
    public final void onServiceConnected(ComponentName classname, IBinder service)
    {
        // The cast needs the bound service to return a ServiceBinder whose getService yields an
        // AudioCacheService.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();

        audio.cacheServiceBound = true;

        audio.audioCacheService.loadCache("Audio58458_cache.dat");

    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        audio.cacheServiceBound = false;

        audio.clearCacheService();

    }
}
