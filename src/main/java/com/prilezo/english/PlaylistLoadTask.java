/*
 * Off the UI thread, brings the cache state of every track in the Audio58457's playlist in line
 * with storage and playback, then refreshes the list if anything changed. doInBackground walks the
 * playlist until it ends or the task is cancelled. For each track it clears downloaded flags that
 * storage no longer backs, queues downloads for queued tracks when isNetworkAvailable is true, and
 * sets the playing, streaming, paused or stopped status from the service's current item. It
 * returns whether it changed any entry, and onPostExecute refreshes the adapter only in that case.
 * This class never assigns audio, so it must be set before execute.
 */
package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistLoadTask extends AsyncTask
{
    Audio58457 audio;

    @Override
    protected final Object doInBackground(Object[] params)
    {
        boolean changed = false;

        // do work only if there is a playlist and a cache
        if (null != audio.playlist && null != audio.audioCacheService)
        {
            // Both checks run once per pass, so a storage or network change during the loop is not
            // seen until the next run.
            final boolean network = NetworkUtils.isStorageAvailable();
            final boolean useWifi = NetworkUtils.isNetworkAvailable();

            if (null != audio.audioService)
            {
                // does the service hold this playlist?
                final boolean trackLoaded = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                // When trackLoaded is false, matchCurrent decides nothing: both places that read
                // it also test trackLoaded.
                final AudioItem currentItem = trackLoaded ? audio.audioService.getCurrentItem() : AudioItem.empty();

                final int size = audio.playlist.size();

                // isCancelled is checked before each track, so a cancel stops the walk between
                // tracks and keeps the changes made so far.
                for (int i = 0; i < size && !isCancelled(); ++i)
                {
                    final AudioItem currentTrack = audio.playlist.getItem(i);

                    if (null != currentTrack)
                    {
                        // current track ID
                        final String trackID = currentTrack.getUri();

                        // does the current track match the current playback track?
                        final boolean matchCurrent = currentTrack.isSameAs(currentItem);

                        // does the track exist in the cache?
                        if (audio.audioCacheService.isKnown(trackID))
                        {
                            final CacheItem cacheItem = audio.audioCacheService.getItem(trackID);

                            // check if Cached
                            {
                                if (cacheItem.isDownloaded())
                                {
                                    // is cached
                                    if (!(network && audio.isCached(trackID)))
                                    {
                                        // The cached flag is cleared unless storage is available
                                        // and the cached file exists for this track.
                                        audio.audioCacheService.setDownloaded(trackID, false);

                                        changed = true;
                                    }
                                }
                            }

                            // check State
                            {
                                final CacheState state = cacheItem.getState();

                                // A queued track is enqueued again only when online, and only if it
                                // is downloadable and its cache file is incomplete.
                                if (useWifi && CacheState.QUEUED == state)
                                {
                                    if (currentTrack.isDownloadable() && !currentTrack.getTrackType().isLocal())
                                    {
                                        audio.audioCacheService.download(currentTrack.getUri(), false, false);
                                    }
                                }
                                else if ((CacheState.PLAYING == state || CacheState.STREAMING == state) && (!trackLoaded || !matchCurrent))
                                {
                                    // A track still marked playing or streaming is reset when the
                                    // service is on another playlist or another track. For
                                    // example, after playback moves from track 2 to track 3, track
                                    // 2 becomes stopped here and track 3 gets its status below.
                                    audio.audioCacheService.setStatus(trackID, CacheState.STOPPED);

                                    changed = true;
                                }
                            }
                        }

                        // update playback status
                        if (trackLoaded && matchCurrent)
                        {
                            // Only the current track of a loaded playlist gets here. A service
                            // that is neither playing nor paused sets no status, so the earlier
                            // value stays.
                            if (audio.audioService.isPlaying())
                            {
                                // currently playing
                                if (audio.audioService.isStreaming())
                                {
                                    // currently streaming
                                    audio.audioCacheService.setStatus(trackID, CacheState.STREAMING);
                                }
                                else
                                {
                                    // not streaming
                                    audio.audioCacheService.setStatus(trackID, CacheState.PLAYING);
                                }

                                // changed is set on every playing or paused pass, even if the
                                // status is the same, so the list refreshes on each run while
                                // playback is active.
                                changed = true;
                            }
                            else if (audio.audioService.isPaused())
                            {
                                // currently paused
                                audio.audioCacheService.setStatus(trackID, CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // With no service, only downloaded flags are checked, and playback status is left
                // as it is.
                final int size = audio.playlist.size();

                for (int i = 0; i < size && !isCancelled(); ++i)
                {
                    final AudioItem currentTrack = audio.playlist.getItem(i);

                    if (null != currentTrack)
                    {
                        // current track ID
                        final String trackID = currentTrack.getUri();

                        // does the track exist in the cache?
                        if (audio.audioCacheService.isKnown(trackID))
                        {

                            // check Cache
                            {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(trackID);

                                if (cacheItem.isDownloaded())
                                {
                                    // is cached
                                    if (!(network && audio.isCached(trackID)))
                                    {
                                        audio.audioCacheService.setDownloaded(trackID, false);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    /**
     * Updates already made in doInBackground are kept after a cancel.
     */
    @Override
    protected final void onCancelled()
    {
        // nothing to do here
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean bresult = (Boolean) result;

        // The cast holds because doInBackground always returns a Boolean; a false result skips the
        // refresh.
        if (!isCancelled() && bresult.booleanValue())
        {
            final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();

            if (null != adapter)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
