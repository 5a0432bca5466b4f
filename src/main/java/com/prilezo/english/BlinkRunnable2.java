/*
 * Each run switches the Audio58458's blinkView between visible and invisible, so posting it
 * repeatedly makes the view blink.
 */
package com.prilezo.english;

import android.view.View;

final class BlinkRunnable2 implements Runnable
{
    final Audio58458 activity;

    BlinkRunnable2(Audio58458 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        if (null != activity.blinkView)
        {
            // The flag is applied before it is inverted, so each run shows the state the flag held
            // before that run.
            if (activity.blinkVisible)
            {
                activity.blinkView.setVisibility(View.VISIBLE);
            }
            else
            {
                activity.blinkView.setVisibility(View.INVISIBLE);
            }

            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
