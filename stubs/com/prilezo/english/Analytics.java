package com.prilezo.english;

import android.content.Context;

/**
 * Stand-in for the analytics service that the screens report to. The service can't be had here,
 * so every call does nothing; no caller reads a result.
 */
final class Analytics {

	static void init(Context context) {
	}

	static void startSession(Context context, String screen) {
	}

	static void endSession(Context context) {
	}

	static void trackEvent(String category, String action, String label) {
	}

	static void logEvent(String category, String action, String label) {
	}
}
