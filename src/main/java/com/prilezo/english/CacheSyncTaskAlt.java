/*
 * Runs off the UI thread to bring the cache service's per-entry state in line with the activity's
 * playlist and the playback service, reporting whether any entry changed. Each entry is visited in
 * order; onPostExecute redraws the list only for a real change. The activity field has to be set
 * before execute because doInBackground reads it unchecked.
 */
package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskAlt extends AsyncTask<Object, Void, Boolean> {

	Audio58465 activity;
	
	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final Boolean doInBackground (Object... params) {

		// Missing playlist or cache service means nothing to do, so false is returned at once.
		if (activity.playlist == null) return new Boolean(false);
		if (activity.cacheService == null) return new Boolean(false);
		final int playlistCount = activity.playlist.size();

		String itemKey;
		boolean flagDirty = false;

		final boolean wifiConnected = NetworkUtils.isStorageAvailable();
		final boolean meteredConnection = NetworkUtils.isNetworkAvailable();

		if (activity.service != null) {

			// If cache sync bound to an unrelated playlist, treat as if no playing item (in this playlist)
			AudioItem playingItem = AudioItem.empty();
			final Playlist playingPlaylist = activity.service.getPlaylist();
			final boolean playlistsMatch = activity.playlist.isSamePlaylist(playingPlaylist);
			// The service's current item counts only when it plays this same playlist; otherwise
			// the empty item stands in and later playlistsMatch checks skip marking.
			if (playlistsMatch) playingItem = activity.service.getCurrentItem();
			
			AudioItem playlistItem;
			boolean playlistIsPlaying;
			for (int i = 0; i < playlistCount; i++) {
				if (this.isCancelled()) break;
				playlistItem = activity.playlist.getItem(i);
				if (playlistItem == null) continue;

				itemKey = playlistItem.getUri();
				playlistIsPlaying = playlistItem.isSameAs(playingItem);

				if (activity.cacheService.isKnown(itemKey)) {
					
					CacheItem cacheItem = activity.cacheService.getItem(itemKey);

					// The downloaded flag is kept only if the storage check passes and the entry
					// is protected; with storage available and the entry unprotected it is
					// cleared.
					if (cacheItem.isDownloaded() && !(wifiConnected && activity.isProtected(itemKey))) {
						activity.cacheService.setDownloaded(itemKey, false);
						flagDirty = true;
					}

					CacheState status = cacheItem.getState();

					if (meteredConnection && status == CacheState.QUEUED) {
						if (playlistItem.isDownloadable() && !playlistItem.getTrackType().isLocal()) {
							activity.cacheService.download(playlistItem.getUri(), false, false);
						}
					}
					else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) &&
							 (!playlistsMatch || !playlistIsPlaying)) {
						// Playing or streaming entries other than the current one of this playlist
						// are set to stopped so no stale status remains.
						activity.cacheService.setStatus(itemKey, CacheState.STOPPED);
						flagDirty = true;
					}
				}

				// Live service state decides the current entry's status; when neither playing nor
				// paused, its status is left unchanged.
				if (playlistsMatch && playlistIsPlaying) {
					if (activity.service.isPlaying()) {
						if (activity.service.isStreaming()) {
							activity.cacheService.setStatus(itemKey, CacheState.STREAMING);
							flagDirty = true;
						}
						else {
							activity.cacheService.setStatus(itemKey, CacheState.PLAYING);
							flagDirty = true;
						}
					}
					else if (activity.service.isPaused()) {
						activity.cacheService.setStatus(itemKey, CacheState.PAUSED);
						flagDirty = true;
					}
				}
			}
		}
		else {
			for (int i = 0; i < playlistCount; i++) {
				if (this.isCancelled()) break;
				final AudioItem playlistItem = activity.playlist.getItem(i);
				if (playlistItem == null) continue;

				itemKey = playlistItem.getUri();

				if (activity.cacheService.isKnown(itemKey)) {
					final CacheItem cacheItem = activity.cacheService.getItem(itemKey);
					if (cacheItem.isDownloaded() && !(wifiConnected && activity.isProtected(itemKey))) {
						activity.cacheService.setDownloaded(itemKey, false);
						flagDirty = true;
					}
				}
			}
		}

		return new Boolean(flagDirty);

	}

	@Override
	protected final void onPostExecute (Boolean flagDirty) {
		// Cancellation suppresses the refresh; an unchanged result also leaves the adapter alone.
		if (!this.isCancelled() && flagDirty) {
			final BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
			if (listAdapter != null) listAdapter.notifyDataSetChanged();
		}
	}

}
