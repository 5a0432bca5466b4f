/*
 * Brings the cache service's per-track records in line with the files on storage and with the
 * player's state, then redraws the list if anything changed. doInBackground walks the activity's
 * playlist and clears the downloaded flag of entries whose cached file is gone. When the audio
 * service is bound, it also starts downloads for QUEUED entries while online and sets PLAYING,
 * STREAMING, PAUSED or STOPPED to match the item the service is on. Its Boolean result reaches
 * onPostExecute on the UI thread, which redraws the list only when the result is true and the task
 * was not cancelled.
 */
package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheCleanupTask extends AsyncTask
{
	/**
	 * Activity whose playlist, cache service and audio service are read. It must be set before the
	 * task runs, because it is read without a null check.
	 */
	Audio58449 audio;
	
	@Override
	protected final Object doInBackground( Object[] args )
	{
		// Set when any cache record changes, and returned to decide whether the list is redrawn.
		boolean i = false;
		
		// Nothing is checked until both the playlist and the cache service exist; otherwise false
		// is returned.
		if ( audio.playlist != null && audio.cacheService != null )
		{
			
			// Storage and network state are read once per run, not once per item.
			boolean storage = NetworkUtils.isStorageAvailable();
			boolean online = NetworkUtils.isNetworkAvailable();
			
			if ( audio.audioService != null )
			{
				
				// true if the service plays the playlist shown here.
				
				boolean b = audio.playlist.isSamePlaylist( audio.audioService.getPlaylist() );
				
				// When the service is on another playlist, b is false, and every PLAYING or
				// STREAMING record below is reset to STOPPED.
				AudioItem current = b ? audio.audioService.getCurrentItem() : AudioItem.empty();
				
				int cnt = audio.playlist.size();
				
				// Cancellation is checked before each item, so a cancel stops partway through and
				// the flag gathered so far is still returned.
				for ( int id = 0; ( id < cnt ) && !this.isCancelled(); id++ )
				{
					
					AudioItem item = audio.playlist.getItem( id );
					
					if ( item != null )
					{
						
						String filename = item.getUri();
						
						boolean state = item.isSameAs( current );
						
						if ( audio.cacheService.isKnown( filename ) == true )
						{
							
							CacheItem cache = audio.cacheService.getItem( filename );
							
							// Drop cache entries whose file can't be found.
							if ( cache.isDownloaded() == true && !( storage && audio.isCached( filename ) ) )
							{
								audio.cacheService.setDownloaded( filename, false );
								i = true;
							}
							
							CacheState cstate = cache.getState();
							
							// A QUEUED entry is downloaded only while online, when the item is
							// downloadable and its track type is not local. Starting a download
							// does not set the changed flag.
							if ( online && cstate == CacheState.QUEUED )
							{
								
								if ( item.isDownloadable() == true )
								{
									
									if ( item.getTrackType().isLocal() == false )
									{
										audio.cacheService.download( item.getUri(), false, false );
									}
									
								}
								
							}
							else if ( ( cstate == CacheState.PLAYING ) || ( cstate == CacheState.STREAMING ) )
							{
								
								// A playing or streaming mark stays only on the item the service
								// is on; every other record is reset to STOPPED.
								if ( ( b == false ) || ( state == false ) )
								{
									audio.cacheService.setStatus( filename, CacheState.STOPPED );
									i = true;
								}
								
							}
							
						}
						
						// The current item's state is set from the service even if the cache
						// doesn't know its file: STREAMING or PLAYING while playing, PAUSED while
						// paused. A stopped service leaves the record as it is.
						if ( b == true )
						{
							
							if ( state == true )
							{
								
								if ( audio.audioService.isPlaying() == true )
								{
									
									if ( audio.audioService.isStreaming() == true )
									{
										audio.cacheService.setStatus( filename, CacheState.STREAMING );
										i = true;
									}
									else
									{
										audio.cacheService.setStatus( filename, CacheState.PLAYING );
										i = true;
									}
									
								}
								else if ( audio.audioService.isPaused() == true )
								{
									audio.cacheService.setStatus( filename, CacheState.PAUSED );
									i = true;
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			else
			{
				
				// With no audio service bound, only the missing-file check runs; no states or
				// downloads change.
				int cnt = audio.playlist.size();
				
				for ( int id = 0; ( id < cnt ) && !this.isCancelled(); id++ )
				{
					
					AudioItem item = audio.playlist.getItem( id );
					
					if ( item != null )
					{
						
						String filename = item.getUri();
						
						if ( audio.cacheService.isKnown( filename ) == true )
						{
							
							CacheItem cache = audio.cacheService.getItem( filename );
							
							if ( cache.isDownloaded() == true && !( storage && audio.isCached( filename ) ) )
							{
								audio.cacheService.setDownloaded( filename, false );
								i = true;
							}
							
						}
						
					}
					
				}
				
			}
			
		}
		
		return new Boolean( i );
	}
	
	@Override
	protected final void onCancelled()
	{
		
	}
	
	@Override
	protected final void onPostExecute( Object result )
	{
		
		Boolean updated = (Boolean) result;
		
		// A task cancelled after its loop finished does not redraw.
		if ( this.isCancelled() )
		{
			return;
		}
		
		if ( updated == true )
		{
			// The adapter may not be set yet, in which case nothing is redrawn.
			BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
			
			if ( adapter != null )
			{
				adapter.notifyDataSetChanged();
			}
			
		}
		
	}
}
