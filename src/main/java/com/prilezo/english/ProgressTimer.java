package com.prilezo.english;

import android.os.Handler;

/**
 * Blinks a screen's current-time label while playback is paused: start() runs the task (which
 * toggles the label) every 500 ms, stop() ends it. Runs on the thread that made it.
 */
final class ProgressTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler();
	private final Runnable tick;

	ProgressTimer(final Runnable task) {
		tick = new Runnable() {

			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
