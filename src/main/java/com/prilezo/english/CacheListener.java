package com.prilezo.english;

/** Told when a cache entry's status changes. */
interface CacheListener {

	void onStatusChanged(String fileKey, CacheState status);
}
