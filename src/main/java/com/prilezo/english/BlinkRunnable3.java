package com.prilezo.english;

final class BlinkRunnable3 implements Runnable {
	final Audio58459 activity;

	BlinkRunnable3(Audio58459 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.currentTimeView != null) {
			// Alternates VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the view's layout space,
			// so nothing shifts while blinking.
			if (activity.blinkVisible) {
				activity.currentTimeView.setVisibility(0);
			} else {
				activity.currentTimeView.setVisibility(4);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
