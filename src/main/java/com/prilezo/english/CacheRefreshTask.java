/*
 * Reconciles the cache service's records for each track of an Audio58460 playlist with storage and
 * with what the audio service is doing. doInBackground walks the playlist and clears the
 * downloaded mark of files that are no longer cached. It also restarts queued downloads while the
 * network is up, demotes stale PLAYING or STREAMING entries to STOPPED, and stamps the current
 * track with its live state. onPostExecute tells the list adapter to redraw only when that pass
 * reports a change.
 */
package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheRefreshTask extends AsyncTask {

    /**
     * The creator assigns this after construction; doInBackground dereferences it without a null
     * check.
     */
    Audio58460 activity;

    CacheRefreshTask() {
        super();
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    // Returns whether any entry changed.
    @Override
    protected final Object doInBackground(final Object[] params) {
        boolean changed;
        if(this.activity.playlist != null && this.activity.audioCacheService != null) {
            // Both availability checks are taken once per run, so a change during the loop is only
            // seen on the next run.
            boolean storageAvailable = NetworkUtils.isStorageAvailable();
            boolean networkAvailable = NetworkUtils.isNetworkAvailable();
            if(this.activity.audioService != null) {
                boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // When the service is playing another playlist, each track is compared with
                // AudioItem.empty() instead of the service's current item.
                AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                changed = false;

                // isCancelled is checked before each item, so a cancel stops the scan between
                // tracks; changes already made stay.
                for(int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if(item != null) {
                        String key = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if(this.activity.audioCacheService.isKnown(key)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                            // A downloaded entry is marked not downloaded when storage is
                            // unavailable or isTrackCached returns false for its key.
                            if(cacheItem.isDownloaded() && !(storageAvailable && this.activity.isTrackCached(key))) {
                                this.activity.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }

                            CacheState state = cacheItem.getState();
                            // Queued downloads restart only while the network is up, and only for
                            // downloadable tracks whose type is not local.
                            if(networkAvailable && state == CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.getTrackType().isLocal()) {
                                    this.activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // This runs even for keys the cache service does not know. While playing,
                        // the status becomes STREAMING or PLAYING; while paused, it becomes
                        // PAUSED; otherwise it is left alone. Each of these sets marks changed, so
                        // a run that reaches a playing current track always reports a change.
                        if(isCurrentPlaylist && isCurrentItem) {
                            if(this.activity.audioService.isPlaying()) {
                                if(this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if(this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound audio service only the downloaded marks are checked, and play
                // states are left as they are.
                int count = this.activity.playlist.size();
                changed = false;

                for(int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if(item != null) {
                        String key = item.getUri();
                        if(this.activity.audioCacheService.isKnown(key)
                                && this.activity.audioCacheService.getItem(key).isDownloaded()
                                && !(storageAvailable && this.activity.isTrackCached(key))) {
                            this.activity.audioCacheService.setDownloaded(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            changed = false;
        }

        // Boxed because this untyped AsyncTask hands an Object to onPostExecute, which unboxes it.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(final Object o) {
        // A task cancelled after its work is done skips the redraw. The cast requires the list
        // adapter to be a BaseAdapter.
        if(!this.isCancelled() && ((Boolean)o).booleanValue()) {
            ListAdapter adapter = this.activity.getListAdapter();
            if(adapter != null) {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            }
        }

    }
}
