/*
 * Bind callbacks for Audio58457's audio cache service. Connecting stores the service, sets
 * pendingRefresh and requests the cache file. Disconnecting clears pendingRefresh and drops
 * pollTask.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio58457CacheConnection implements ServiceConnection {
    final Audio58457 owner;

    Audio58457CacheConnection(Audio58457 activity) {
        owner = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder svc) {
        // The casts throw unless the binder is a ServiceBinder wrapping an AudioCacheService.
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder) svc).getService();
        owner.pendingRefresh = true;
        owner.audioCacheService.requestPlay("Audio58457_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        owner.pendingRefresh = false;
        owner.pollTask = null;
    }
}
