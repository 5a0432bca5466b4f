package com.prilezo.english;

final class BlinkRunnableAlt implements Runnable {
	final Audio58460 activity;

	BlinkRunnableAlt(final Audio58460 activity) {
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
