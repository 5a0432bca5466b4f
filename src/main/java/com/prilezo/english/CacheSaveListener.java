package com.prilezo.english;

/** Announces each status change of AudioCacheService's cache as its STATUS_CHANGE broadcast. */
final class CacheSaveListener implements CacheListener {

	private final AudioCacheService service;

	CacheSaveListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fileKey, CacheState status) {
		service.broadcastStatusChange(fileKey, status);
	}
}
