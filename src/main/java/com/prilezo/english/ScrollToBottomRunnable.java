/*
 * Scrolls the given ScrollView to the Audio58457's trackInfoScrollY with a horizontal offset of 0;
 * the value is read when the runnable runs, not when it is built.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable
{
    final Audio58457 activity;
    final ScrollView scrollView;

    ScrollToBottomRunnable(Audio58457 audio, ScrollView sv)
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
