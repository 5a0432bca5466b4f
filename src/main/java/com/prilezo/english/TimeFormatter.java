package com.prilezo.english;

/** Track times as the screens show them. */
final class TimeFormatter {

	/** Milliseconds as "m:ss": minutes unpadded and not wrapped at an hour, so 3,725,000 is "62:05". */
	static String format(int millis) {
		int seconds = millis / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
