package com.prilezo.english;

import android.app.Activity;

/**
 * Stand-in for the analytics tracker that the screens tell of their lifecycle. The service can't
 * be had here, so every call does nothing; no caller reads a result.
 */
final class ActivityTracker {

	static void init() {
	}

	static void onStart(Activity activity) {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onRestart() {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
