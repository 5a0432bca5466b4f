/*
 * Scrolls the given ScrollView to the Audio58458's trackInfoScrollY with a horizontal offset of 0;
 * the value is read when the runnable runs, not when it is built.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable
{
    final Audio58458 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio58458 audio, ScrollView sv)
    {
        activity = audio;
        scrollView = sv;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
