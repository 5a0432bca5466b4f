package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

//-------------------------------------------------------------------------------------------------

final class LazyLoader extends AsyncTask
{
	/**
	 * Must be assigned before execute(); doInBackground reads it without a null check. One run
	 * syncs each playlist entry's cache state with the playback service on a worker thread and
	 * reports whether the list needs redrawing.
	 */
	Audio58462 activity;

//-------------------------------------------------------------------------------------------------

	@Override
	protected void onCancelled() 
	{
	}

//-------------------------------------------------------------------------------------------------
	
	@Override
	protected Object doInBackground(Object[] params)
	{
		// Set on any cache entry change, and decides whether onPostExecute notifies the adapter.
		boolean listModified = false;
		
		// With no playlist or no cache service, nothing is touched and false is returned.
		if ((activity.playlist != null) && (activity.audioCacheService != null))
		{
			// Read once, so all items in this pass share the same storage and network state.
			boolean haveNetwork = NetworkUtils.isStorageAvailable();
			boolean allowDownload = NetworkUtils.isNetworkAvailable();
			
			// With no playback service, no item can be current, and only stale flags are handled
			// below.
			if (activity.audioService != null)
			{	
				boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When another playlist is playing, the empty item makes every currentItemMatches
				// false.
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
									// Without storage, needsUpdate stays false, so the stale flag is
									// cleared without a check.
									needsUpdate = Audio58462.isCached(activity, audioItemUrl);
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
							// Queues a download only for a cacheable item whose cache entry is
							// incomplete.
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
								// A playing or streaming entry that is not the service's current
								// item is set to stopped.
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
							// If the current item is neither playing nor paused, its entry keeps
							// its existing state.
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
				// Stale handling only. Without the service, no playback states are changed.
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
                                    needsUpdate = Audio58462.isCached(activity, audioItemUrl);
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
		// A cancelled run skips the adapter refresh, even if entries were already changed.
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
