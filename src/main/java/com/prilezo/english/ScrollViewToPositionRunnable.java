/*
 * Scrolls the given ScrollView to Audio58460's trackInfoScrollY, read at run time, so a value set
 * after posting is still used.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class ScrollViewToPositionRunnable implements Runnable {

    final Audio58460 activity;
    final ScrollView scrollView;

    ScrollViewToPositionRunnable(final Audio58460 audio58460, final ScrollView scrollView) {
        super();
        this.activity = audio58460;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
