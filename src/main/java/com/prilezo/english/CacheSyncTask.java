/*
 * Brings the cache service's per-track flags in line with the playlist and the player, off the UI
 * thread, then refreshes the list if anything changed. With a bound audio service it clears stale
 * downloaded flags and starts queued downloads when the network is up. It also stops PLAYING or
 * STREAMING entries that are not the current track and writes the current track's live state.
 * Without the audio service only the downloaded flags are checked. The Boolean result tells
 * onPostExecute whether to call notifyDataSetChanged.
 */
package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    /**
     * Set by no constructor; it must be assigned before execute, since doInBackground dereferences
     * it at once.
     */
    Audio58463 audio;

    CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        boolean changed = false;
        if (audio.playlist != null && audio.audioCacheService != null) {
            boolean wifiConnected = NetworkUtils.isStorageAvailable();
            boolean mobileConnected = NetworkUtils.isNetworkAvailable();
            if (audio.audioService != null) {
                // True only when the service plays from this same playlist; otherwise no entry
                // counts as the current track.
                boolean hasCurrentTrack = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem currentItem;
                if (hasCurrentTrack) {
                    currentItem = audio.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int count = audio.playlist.size();
                // Cancellation is checked before each track, so a cancelled run stops part way and
                // keeps the flags it has already written.
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem track = audio.playlist.getItem(index);
                    if (track != null) {
                        String key = track.getUri();
                        boolean isCurrentTrack = track.isSameAs(currentItem);
                        // Tracks unknown to the cache skip these checks but can still get a status
                        // below if they are the current track.
                        if (audio.audioCacheService.isKnown(key)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            // A downloaded flag stays only with storage available and the file present;
                            // every other flag is cleared.
                            if (cacheItem.isDownloaded() && !(wifiConnected && audio.isCached(key))) {
                                audio.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            if (mobileConnected && cacheState == CacheState.QUEUED) {
                                // Online, a queued entry starts downloading only if the
                                // track is downloadable and its type is not local.
                                if (track.isDownloadable() && !track.getTrackType().isLocal()) {
                                    audio.audioCacheService.download(track.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!hasCurrentTrack || !isCurrentTrack)) {
                                audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // While the current track plays or is paused, its status is written and
                        // changed is set on every run, even if nothing differs, so the adapter is
                        // refreshed each time.
                        if (hasCurrentTrack && isCurrentTrack) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service no status is touched, since there is no current track
                // to compare against.
                int count = audio.playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem track = audio.playlist.getItem(index);
                    if (track != null) {
                        String key = track.getUri();
                        if (audio.audioCacheService.isKnown(key)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            if (cacheItem.isDownloaded() && !(wifiConnected && audio.isCached(key))) {
                                audio.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        } else if (audio.playlist != null) {
            AudioCacheService cacheService = audio.audioCacheService;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled task leaves the list as it was.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
