/*
 * Binds an Audio58452 screen to the cache service. On connect it takes the service from the
 * binder, sets the screen's active flag and calls requestPlay with a fixed cache file name. On
 * disconnect it clears the flag and hands cleanup to Audio58452.resetCacheState.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2
      implements
         ServiceConnection {

   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58452 audio;

   // ===========================================================
   // Constructors
   // ===========================================================

   CacheServiceConnection2(final Audio58452 pAudio)
   {
      this.audio = pAudio;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override
   public final void onServiceConnected(final ComponentName pClass,final IBinder pService)
   {
      // The binder must be a ServiceBinder whose service is an AudioCacheService; otherwise the
      // casts throw ClassCastException.
      this.audio.audioCacheService = (AudioCacheService)( (ServiceBinder)pService ).getService();
      this.audio.active = true;

      this.audio.audioCacheService.requestPlay( "Audio58452_cache.dat" );

   }

   @Override
   public final void onServiceDisconnected(final ComponentName pClass)
   {
      this.audio.active = false;

      Audio58452.resetCacheState(this.audio);
   }
}
