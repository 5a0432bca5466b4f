package com.prilezo.english;

/**
 * One entry of the audio cache. empty() is the shared entry of an unknown key: NONE, no file, not
 * downloaded.
 */
final class CacheItem {

	private static final CacheItem EMPTY = new CacheItem();

	CacheState state = CacheState.NONE;
	/** Where playback of the track stopped, in milliseconds. */
	int progress;
	/** The local file, relative to the cache folder or absolute; "" for none. */
	String filePath = "";
	/** The file is complete. */
	boolean downloaded;

	static CacheItem empty() {
		return EMPTY;
	}

	CacheState getState() {
		return state;
	}

	int getProgress() {
		return progress;
	}

	boolean isDownloaded() {
		return downloaded;
	}
}
