/*
 * Broadcast receiver that holds a reference to the activity; onReceive only copies that field into
 * a local.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58462$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio58462 activity;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Audio58462 activity = this.activity;
    }

}
