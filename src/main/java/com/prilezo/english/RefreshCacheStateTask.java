package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

//-------------------------------------------------------------------------------------------------

final class RefreshCacheStateTask extends AsyncTask
{
	/**
	 * Must be assigned before execute(); doInBackground reads it without a null check. One run
	 * walks the activity's playlist on a worker thread, brings each cache entry in line with the
	 * playback service, and reports whether the list needs redrawing.
	 */
	Audio58461 activity;

//-------------------------------------------------------------------------------------------------

	@Override
	protected void onCancelled() 
	{
	}

//-------------------------------------------------------------------------------------------------
	
	@Override
	protected Object doInBackground(Object[] params)
	{
		// Set whenever any cache entry is changed. onPostExecute uses it to decide whether the
		// adapter is told to redraw.
		boolean listModified = false;
		
		// With no playlist or no cache service there is nothing to reconcile, and the task returns
		// false.
		if ((activity.playlist != null) && (activity.audioCacheService != null))
		{
			// Both flags are read once per run, so every item in the pass sees the same storage
			// and download permission.
			boolean haveNetwork = NetworkUtils.isStorageAvailable();
			boolean allowDownload = NetworkUtils.isNetworkAvailable();
			
			// With no playback service, no item can be current, so the else branch only clears
			// stale flags.
			if (activity.audioService != null)
			{	
				boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// If a different playlist is playing, the empty item is used so that no entry here
				// matches as current.
				AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
				int numAudioItems = activity.playlist.size();
				for (int i = 0; i < numAudioItems; i++)
				{
					if (isCancelled())
					{
						// Stop processing once the task has been cancelled.
						break;
					}
					
					AudioItem currentAudioItem = activity.playlist.getItem(i);
					if (currentAudioItem != null) 
					{
						String audioItemUrl = currentAudioItem.getUri();
						boolean currentItemMatches = currentAudioItem.isSameAs(currentItem);
						
						if (activity.audioCacheService.isKnown(audioItemUrl)) 
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);
							if (cacheItem.isDownloaded()) 
							{
								boolean needsUpdate = false;
								if (haveNetwork)
								{
									// Only a file on mounted storage keeps the flag. Without it,
									// needsUpdate stays false and the stale flag is cleared
									// anyway.
									needsUpdate = activity.isCachedLocally(audioItemUrl);
								}
								
								if (!needsUpdate) 
								{
									activity.audioCacheService.setDownloaded(audioItemUrl, false);
									listModified = true;
								}
							}
							
							// Queued items are handed to the service when downloads are allowed;
							// items in the "playing" or "streaming" state that aren't the current
							// item are stopped.
							CacheState audioItemState = cacheItem.getState();
							// A queued entry goes to the download queue only if its item is
							// cacheable and its cache entry is not yet complete.
							if (allowDownload && (audioItemState == CacheState.QUEUED))
							{
								if ((currentAudioItem.isDownloadable()) && (!currentAudioItem.getTrackType().isLocal()))
								{
									activity.audioCacheService.download(currentAudioItem.getUri(), false, false);
								}
							}
							else if ((audioItemState == CacheState.PLAYING) ||
									 (audioItemState == CacheState.STREAMING))
							{
								// Entries still marked playing or streaming are set to stopped
								// once they are no longer the service's current item.
								if (!playingPlaylist || !currentItemMatches)
								{
									activity.audioCacheService.setStatus(audioItemUrl, CacheState.STOPPED);
									listModified = true;
								}
							}
						}
						
						// Check if this is the current item, and work out what state we need
						// to update its cache entry to.
						if ((playingPlaylist) && (currentItemMatches))
						{
							// A current item that is neither playing nor paused keeps whatever
							// state it already had.
							if (activity.audioService.isPlaying())
							{
								// Determine if the item is streaming or just plain playing.
								boolean isStreaming = activity.audioService.isStreaming();
								
								if (isStreaming)
								{
									activity.audioCacheService.setStatus(audioItemUrl, CacheState.STREAMING);
									listModified = true;
								}
								else
								{
									activity.audioCacheService.setStatus(audioItemUrl, CacheState.PLAYING);
									listModified = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(audioItemUrl, CacheState.PAUSED);
								
								listModified = true;
							}
						}			
					}
				}
			}
			else
			{
				// Same stale check as above, with no state changes, because no playback service is
				// bound.
				int numAudioItems = activity.playlist.size();
				for (int i = 0; i < numAudioItems; i++)
				{
					if (isCancelled())
					{
						// Stop processing once the task has been cancelled.
						break;
					}
					
					AudioItem currentAudioItem = activity.playlist.getItem(i);
					if (currentAudioItem != null) 
					{
						String audioItemUrl = currentAudioItem.getUri();
						
						if (activity.audioCacheService.isKnown(audioItemUrl)) 
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);
							if (cacheItem.isDownloaded()) 
							{
								boolean needsUpdate = false;
                                if (haveNetwork)
                                {
                                    needsUpdate = activity.isCachedLocally(audioItemUrl);
                                }
								
								if (!needsUpdate) 
								{
									activity.audioCacheService.setDownloaded(audioItemUrl, false);
									listModified = true;
								}
							}
						}
					}
				}
			}
		}
		
		return new Boolean(listModified);
	}
	
//-------------------------------------------------------------------------------------------------
	
	@Override
	protected void onPostExecute(Object result) 
	{
		// A cancelled run never refreshes the adapter, even if entries were changed before
		// cancellation.
		if (!isCancelled())
		{
            // Never null, because doInBackground always returns a Boolean.
            Boolean modified = (Boolean)result;
		
    		if (modified)
    		{
    			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
    			
    			if (adapter != null)
    			{
    				adapter.notifyDataSetChanged();
    			}
    		}
		}
	}
}
