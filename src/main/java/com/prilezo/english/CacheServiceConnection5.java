/*
 * Receives the audio cache service for Audio58461 and straight away calls requestPlay with a fixed
 * file name.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps playErrorHasOccurred in step with the cache service connection: set on connect, cleared on
 * disconnect.
 */
final class CacheServiceConnection5 implements ServiceConnection {

    final Audio58461 activity;

    CacheServiceConnection5(final Audio58461 audio58461) {
        super();
        this.activity = audio58461;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // audioCacheService is not cleared on disconnect, so the activity keeps the last instance
        // it received.
        this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.activity.playErrorHasOccurred = true;
        this.activity.audioCacheService.requestPlay("Audio58461_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.activity.playErrorHasOccurred = false;
        // Setting playlistLoadTask to null only drops the reference; nothing here cancels that
        // task.
        this.activity.playlistLoadTask = null;
    }
}
