/*
 * doInBackground walks Audio58456's playlist, fixing downloaded flags and cache states, and
 * returns whether anything changed. onPostExecute then tells the list adapter to redraw.
 */
package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings cache entries in line with the files on hand and the current playback state
final class PendingTask extends AsyncTask<Object, Object, Object> {
    /**
     * No constructor sets this. It must be assigned before execute(), since doInBackground
     * dereferences it at once.
     */
    Audio58456 activity;

    @Override
    protected final Object doInBackground(Object... params) {
        // Without a playlist or cache service, false is returned and the adapter is not refreshed.
        if (activity.playlist == null || activity.audioCacheService == null) {
            return new Boolean(false);
        }

        boolean refresh = false;
        // Both checks are sampled once per run, so a change during the loop is seen only on the
        // next execution.
        boolean mobile = NetworkUtils.isStorageAvailable();
        boolean wifi = NetworkUtils.isNetworkAvailable();

        if (activity.audioService != null) {
            // Only when the service holds this same playlist is its current item used. Otherwise
            // items are compared against AudioItem.empty().
            boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int size = activity.playlist.size();
            // isCancelled is checked per item so cancellation ends the loop early. After cancel,
            // AsyncTask calls onCancelled instead of onPostExecute.
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) continue;

                String key = item.getUri();
                boolean currentTrack = item.isSameAs(current);

                if (activity.audioCacheService.isKnown(key)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(key);

                    // Example: with storage available and isCached true the flag stays. If either
                    // fails, the entry is marked not downloaded.
                    if (cacheItem.isDownloaded() && !(mobile && Audio58456.isCached(activity, key))) {
                        activity.audioCacheService.setDownloaded(key, false);
                        refresh = true;
                    }

                    CacheState cacheState = cacheItem.getState();

                    // Queued entries start downloading only when the network check passes, and
                    // only for downloadable, non-local tracks.
                    if (wifi && cacheState == CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.getTrackType().isLocal()) {
                            activity.audioCacheService.download(item.getUri(), false, false);
                        }
                    }
                    else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                        // A playing or streaming state on anything but the active current track is
                        // reset to STOPPED.
                        if (!active || !currentTrack) {
                            activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                            refresh = true;
                        }
                    }
                }

                // This runs even for keys the cache doesn't know. Playing or paused always sets
                // refresh, while a stopped player leaves the state unchanged.
                if (active && currentTrack) {
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                            refresh = true;
                        }
                        else {
                            activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                            refresh = true;
                        }
                    }
                    else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                        refresh = true;
                    }
                }
            }
        }
        else {
            // Without an audio service only the downloaded flags are checked, and playback states
            // are left as they are.
            int size = activity.playlist.size();
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) continue;

                String key = item.getUri();
                if (activity.audioCacheService.isKnown(key)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(key);
                    if (cacheItem.isDownloaded() && !(mobile && Audio58456.isCached(activity, key))) {
                        activity.audioCacheService.setDownloaded(key, false);
                        refresh = true;
                    }
                }
            }
        }

        return new Boolean(refresh);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Unboxing relies on doInBackground always returning a Boolean.
        boolean needsRefresh = ((Boolean) result).booleanValue();
        if (!isCancelled() && needsRefresh) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
