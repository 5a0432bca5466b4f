/*
 * Scrolls the given ScrollView to trackInfoScrollY, read at the moment it runs, with a horizontal
 * offset of 0.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class ScrollToPositionTask2 implements Runnable {
    final Audio58463 audio;
    final ScrollView scrollView;

    ScrollToPositionTask2(Audio58463 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
