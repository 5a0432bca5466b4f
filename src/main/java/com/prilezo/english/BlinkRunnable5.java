/*
 * Toggles the activity's blink view between visible and invisible on each run, flipping blinkOn so
 * successive posts alternate; nothing happens while blinkView is null.
 */
package com.prilezo.english;

import android.view.View;

final class BlinkRunnable5 implements Runnable {
	final Audio58465 activity;

	BlinkRunnable5(Audio58465 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.blinkView != null) {
			if (activity.blinkOn) {
				activity.blinkView.setVisibility(View.VISIBLE);
			}
			else {
				activity.blinkView.setVisibility(View.INVISIBLE);
			}
			
			activity.blinkOn = !activity.blinkOn;
		}
	}
}
