/*
 * Runnable that scrolls the track info view to the activity's trackInfoScrollY, read when it runs,
 * with x fixed at 0.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class Audio58456ScrollTask implements Runnable {
    final Audio58456 activity;
    final ScrollView scrollView;

    Audio58456ScrollTask(Audio58456 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
