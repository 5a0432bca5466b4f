/*
 * Scrolls the given scroll view to the activity's saved trackInfoScrollY, always at horizontal
 * position 0.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
	final ScrollView scrollView;
	final Audio58459 activity;

	ScrollToPositionRunnable2(Audio58459 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
