package com.prilezo.english;

/**
 * The audio cache: per track key (the track's URI), its download state, progress, the local file
 * and whether that file is complete. AudioCacheMap holds it; AudioCacheService forwards to it.
 */
interface CacheController {

	CacheItem getItem(String key);

	/** The folder that downloaded files go to. */
	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setProgress(String fileKey, int progress);

	void setProgressAndStatus(String fileKey, int progress, CacheState status);

	void setStatus(String fileKey, CacheState status);

	void setFilePath(String fileKey, String filePath);

	void setDownloaded(String fileKey, boolean downloaded);

	boolean isKnown(String key);

	boolean isCached(String key);

	CacheState getStatus(String fileKey);

	String getFilePath(String fileKey);

	String getFileKey(String filePath);

	String getFileName(String fileKey);
}
