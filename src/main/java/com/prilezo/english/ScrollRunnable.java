/*
 * Scrolls a view to the activity's scrollY, read when run rather than when built, so later updates
 * count.
 */
package com.prilezo.english;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
	
	final Audio58465 activity;
	final ScrollView scrollView;

	ScrollRunnable(final Audio58465 activity, final ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.scrollY);
	}
}
