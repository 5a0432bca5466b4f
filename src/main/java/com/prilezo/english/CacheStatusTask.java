/*
 * Syncs the cache service's per-track records for Audio58458's playlist with storage, network and
 * player state on a background thread. With a player bound it clears stale downloaded flags,
 * starts queued downloads, resets tracks that no longer play to STOPPED and writes the current
 * track's live state; with no player only downloaded flags are checked. A true result makes
 * onPostExecute redraw the list adapter.
 */
package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusTask extends AsyncTask {
	/**
	 * Must be assigned before execute(); doInBackground and onPostExecute dereference it without
	 * checking for null.
	 */
	Audio58458 activity;

	@Override
	protected final Object doInBackground(Object[] objects) {
		boolean modified;
		AudioItem currentItem;
		// A missing playlist or cache service yields false, so nothing is redrawn.
		if (activity.playlist == null || activity.audioCacheService == null) {
			if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			modified = false;
		} else {
			// Read once per run; a change during the loop takes effect on the next run.
			boolean isWifiConnected = NetworkUtils.isStorageAvailable();
			boolean isDownloadAllowed = NetworkUtils.isNetworkAvailable();
			if (activity.audioService != null) {
				// When false, every later use of isCurrentTrack is guarded by forService, so
				// currentItem's value is irrelevant.
				boolean forService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				if (forService) {
					currentItem = activity.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}
				modified = false;
				int activePlaylistSize = activity.playlist.size();
				// Checking isCancelled per track lets a cancelled run end early, returning the
				// modified value reached so far.
				for (int index = 0; index < activePlaylistSize && !isCancelled(); index++) {
					AudioItem track = activity.playlist.getItem(index);
					if (track != null) {
						String assetName = track.getUri();
						boolean isCurrentTrack = track.isSameAs(currentItem);
						if (activity.audioCacheService.isKnown(assetName)) {
							CacheItem item = activity.audioCacheService.getItem(assetName);
							// A downloaded record is always cleared off Wi-Fi. On Wi-Fi it is
							// cleared only when isCached returns false.
							if (item.isDownloaded()) {
								if (isWifiConnected) {
									boolean metered;
									metered = Audio58458.isCached(activity, assetName);
									if (!metered) {
										activity.audioCacheService.setDownloaded(assetName, false);
										modified = true;
									}
								} else {
									activity.audioCacheService.setDownloaded(assetName, false);
									modified = true;
								}
							}
							CacheState state = item.getState();
							// A queued track starts downloading only if the network flag is true
							// and the track is downloadable and not local; this never sets
							// modified.
							if (isDownloadAllowed && state == CacheState.QUEUED) {
								if (track.isDownloadable() && !track.getTrackType().isLocal()) {
									activity.audioCacheService.download(track.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING ||
									state == CacheState.STREAMING) &&
									(!forService || !isCurrentTrack)) {
								activity.audioCacheService.setStatus(assetName, CacheState.STOPPED);
								modified = true;
							}
						}
						// Applies even when the cache service does not know the track: playing and
						// streaming gives STREAMING, playing otherwise PLAYING, paused PAUSED;
						// other states leave the record unchanged.
						if (forService && isCurrentTrack) {
							boolean isPlaying = activity.audioService.isPlaying();
							boolean isPaused;
							boolean isStreaming;
							if (isPlaying) {
								isStreaming = activity.audioService.isStreaming();
								if (isStreaming) {
									activity.audioCacheService.setStatus(assetName, CacheState.STREAMING);
									modified = true;
								} else {
									activity.audioCacheService.setStatus(assetName, CacheState.PLAYING);
									modified = true;
								}
							} else {
								isPaused = activity.audioService.isPaused();
								if (isPaused) {
									activity.audioCacheService.setStatus(assetName, CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
			} else {
				// Without a bound player only the downloaded flags are reconciled; states and
				// queued downloads stay as they are.
				modified = false;
				int activePlaylistSize = activity.playlist.size();
				for (int index = 0; index < activePlaylistSize && !isCancelled(); index++) {
					AudioItem track = activity.playlist.getItem(index);
					if (track != null) {
						String assetName = track.getUri();
						if (activity.audioCacheService.isKnown(assetName)) {
							CacheItem item = activity.audioCacheService.getItem(assetName);
							if (!item.isDownloaded()) {
								continue;
							}
							if (!isWifiConnected) {
								activity.audioCacheService.setDownloaded(assetName, false);
								modified = true;
								continue;
							}
							boolean isMetered = Audio58458.isCached(activity, assetName);
							if (isMetered) {
								continue;
							}
							activity.audioCacheService.setDownloaded(assetName, false);
							modified = true;
						}
					}
				}
			}
		}
		return new Boolean(modified);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean isModified = (Boolean)result;
		// On the UI thread, the adapter is notified only for a non-cancelled run that changed at
		// least one record.
		if (!isCancelled() &&
				isModified.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
