/*
 * Toggles the activity's current-time view between visible and invisible on each run, using the
 * shared blinkVisible flag.
 */
package com.prilezo.english;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
	final Audio58459 activity;

	BlinkRunnable3(Audio58459 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.currentTimeView != null) {
			if (activity.blinkVisible) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Flipped after the view is set, so the flag holds the visibility the next run
			// applies; with a null view nothing changes.
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
