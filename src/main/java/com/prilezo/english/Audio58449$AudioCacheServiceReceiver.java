/*
 * Broadcast receiver that holds a package-visible reference to the audio activity; its onReceive
 * only copies that reference into a local.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58449$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio58449 audio;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio58449 thisAudio = audio;
    }
    
}
