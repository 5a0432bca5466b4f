package com.prilezo.english;

/**
 * State of a cache entry: its download (NONE to ERROR) or the play state of its track (STREAMING
 * to STOPPED).
 */
enum CacheState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
}
