package com.prilezo.english;

/**
 * After a FileDeleteTask: a deleted file leaves its cache entry READY and not downloaded, and is
 * announced as DELETED; a file that stayed is announced as an error.
 */
final class DeleteCallback {

	private final AudioCacheService service;
	private final String fileKey;
	private final String filePath;

	DeleteCallback(AudioCacheService service, String fileKey, String filePath) {
		this.service = service;
		this.fileKey = fileKey;
		this.filePath = filePath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setDownloaded(fileKey, false);
			service.setStatus(fileKey, CacheState.READY);
			service.broadcastDeleted(fileKey, filePath);
		} else {
			service.broadcastErrorMessage(fileKey, "Could not delete " + filePath);
		}
	}
}
