/*
 * Tracks the binding to the AudioCacheService. On connect it stores the service, marks it bound
 * and asks it to play from a fixed file name. On disconnect it clears the flag and the activity's
 * cache state.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {
    final Audio58464 audio;

    CacheServiceConnection7(Audio58464 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        audio.cacheServiceBound = true;
        audio.audioCacheService.requestPlay("Audio58464_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.cacheServiceBound = false;
        audio.clearCacheState();
    }
}
