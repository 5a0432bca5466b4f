package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cache entries with the current network and playback state off the main thread. The
 * audio field must be set before execute.
 */
final class CacheSyncTask extends AsyncTask {
    Audio58463 audio;

    CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        boolean changed = false;
        // Without a playlist or cache service nothing changes and the list is not refreshed.
        if (audio.playlist != null && audio.audioCacheService != null) {
            boolean wifiConnected = NetworkUtils.isWifiConnected();
            boolean mobileConnected = NetworkUtils.isMobileConnected();
            if (audio.audioService != null) {
                // When the service plays another playlist, the empty item stands in as the current
                // track so no track here matches it.
                boolean hasCurrentTrack = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                AudioItem currentItem;
                if (hasCurrentTrack) {
                    currentItem = audio.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int count = audio.playlist.size();
                // Cancellation is checked before every track so a long playlist stops early.
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem track = audio.playlist.getItem(index);
                    if (track != null) {
                        String key = track.getKey();
                        boolean isCurrentTrack = track.isSameAs(currentItem);
                        if (audio.audioCacheService.contains(key)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            // A download continues only on Wi-Fi and only for a track in use;
                            // every other flag is cleared.
                            if (cacheItem.isDownloading() && !(wifiConnected && audio.isTrackInUse(key))) {
                                audio.audioCacheService.setDownloading(key, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            if (mobileConnected && cacheState == CacheState.QUEUED) {
                                // Over mobile data a queued entry starts downloading only if the
                                // track is remote and its location is not local.
                                if (track.isRemote() && !track.getLocation().isLocal()) {
                                    audio.audioCacheService.download(track.getKey(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!hasCurrentTrack || !isCurrentTrack)) {
                                audio.audioCacheService.setState(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track then gets its state from the service. When it is
                        // neither playing nor paused, its entry stays as it is.
                        if (hasCurrentTrack && isCurrentTrack) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setState(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setState(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setState(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the download flags can be checked.
                int count = audio.playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem track = audio.playlist.getItem(index);
                    if (track != null) {
                        String key = track.getKey();
                        if (audio.audioCacheService.contains(key)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            if (cacheItem.isDownloading() && !(wifiConnected && audio.isTrackInUse(key))) {
                                audio.audioCacheService.setDownloading(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        } else if (audio.playlist != null) {
            AudioCacheService cacheService = audio.audioCacheService;
        }
        // True means at least one entry changed and the list needs redrawing.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled run never touches the adapter, even when it changed entries.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
