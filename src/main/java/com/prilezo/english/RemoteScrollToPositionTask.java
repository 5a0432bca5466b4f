/*
 * Scrolls the given ScrollView to trackInfoScrollY, read at the moment it runs, with a horizontal
 * offset of 0.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class RemoteScrollToPositionTask implements Runnable {
    final Audio58464 audio;
    final ScrollView scrollView;

    RemoteScrollToPositionTask(Audio58464 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
