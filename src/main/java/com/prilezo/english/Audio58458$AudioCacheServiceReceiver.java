/*
 * A broadcast receiver holding an Audio58458 reference, whose onReceive returns without reading
 * the intent.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio58458$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio58458 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
