/*
 * Scrolls the given ScrollView to Audio58461's trackInfoScrollY, read at run time, so a value set
 * after posting is still used.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class ScrollViewToPositionRunnableAlt implements Runnable {

    final Audio58461 activity;
    final ScrollView scrollView;

    ScrollViewToPositionRunnableAlt(final Audio58461 audio58461, final ScrollView scrollView) {
        super();
        this.activity = audio58461;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
