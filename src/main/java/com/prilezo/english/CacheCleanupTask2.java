/*
 * Runs a background pass over the playlist of an Audio58451 screen, bringing each track's cache
 * record in line with storage, network and playback. When a player service is present it clears
 * stale downloaded flags and starts downloads for queued remote tracks once a network is
 * available. It also resets to STOPPED any tracks marked playing or streaming that are not
 * current, and marks the current track STREAMING, PLAYING or PAUSED. Without a service, only the
 * downloaded flags are checked. The Boolean result says whether any record was written, and
 * onPostExecute then refreshes the list adapter.
 */
package com.prilezo.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheCleanupTask2
   extends AsyncTask<Void,Void,Boolean>
{
   /**
    * Must be set before execute, because doInBackground dereferences it without a null check.
    */
   Audio58451 audio;

   @Override final protected Boolean doInBackground( final Void... pParams )
   {
      boolean modified = false;

      if(( this.audio.playlist != null ) && ( this.audio.audioCacheService != null ))
      {
         // Although it is named hasWifi, this comes from NetworkUtils.isStorageAvailable and only
         // decides whether a downloaded flag may stay set.
         final boolean hasWifi      = NetworkUtils.isStorageAvailable();
         final boolean hasInternet  = NetworkUtils.isNetworkAvailable();
         if( this.audio.audioService != null )
         {
            final Playlist currentPlaylist = this.audio.audioService.getPlaylist();

            final boolean isSameList = this.audio.playlist.isSamePlaylist( currentPlaylist );
            // isCurrentItem is only ever used together with isSameList, so when the service holds
            // another list no item here is treated as current.
            final AudioItem currentItem = isSameList ? this.audio.audioService.getCurrentItem() : AudioItem.empty();

            final int listSize = this.audio.playlist.size();
            // isCancelled is checked before each item. Changes already made stay in place, and
            // modified keeps its value.
            for( int i = 0; ( i < listSize ) && ( ! isCancelled() ); ++i )
            {
               final AudioItem item = this.audio.playlist.getItem( i );
               if( item != null )
               {
                  final String cacheKey = item.getUri();
                  final boolean isCurrentItem = item.isSameAs( currentItem );

                  if( this.audio.audioCacheService.isKnown( cacheKey ))
                  {
                     final CacheItem cacheItem = this.audio.audioCacheService.getItem( cacheKey );
                     // The downloaded flag is kept only while storage is available and the cached
                     // file exists; otherwise it is cleared.
                     if( cacheItem.isDownloaded() )
                        if( ! ( hasWifi && this.audio.isTrackCached( cacheKey ) ))
                        {
                           this.audio.audioCacheService.setDownloaded( cacheKey, false );
                           modified = true;
                        }

                     final CacheState state = cacheItem.getState();
                     // A QUEUED record is passed to download only when a network is present and
                     // the item is downloadable and not local. Otherwise it stays QUEUED for a
                     // later pass.
                     if( hasInternet && ( state == CacheState.QUEUED ))
                     {
                        if( item.isDownloadable() && ( ! item.getTrackType().isLocal() ))
                           this.audio.audioCacheService.download( item.getUri(), false, false );
                     }
                     else if( ( state == CacheState.PLAYING )||( state == CacheState.STREAMING ) )
                     {
                        // A record left as PLAYING or STREAMING is reset to STOPPED unless it
                        // belongs to the item the service currently holds in this same list.
                        if(( ! isSameList ) || ( ! isCurrentItem ))
                        {
                           this.audio.audioCacheService.setStatus( cacheKey, CacheState.STOPPED );
                           modified = true;
                        }
                     }
                  }

                  // This block runs whether or not isKnown was true, so the current item always
                  // gets a status call while it is playing or paused.
                  if( isSameList && isCurrentItem )
                  {
                     // The first else belongs to isStreaming and the else-if belongs to isPlaying.
                     // Example: a playing, non-streaming item gets PLAYING even if its record said
                     // STREAMING; a stopped current item gets no call here.
                     if( this.audio.audioService.isPlaying() )
                        if( this.audio.audioService.isStreaming() )
                        {
                           this.audio.audioCacheService.setStatus( cacheKey, CacheState.STREAMING );
                           modified = true;
                        }
                        else
                        {
                           this.audio.audioCacheService.setStatus( cacheKey, CacheState.PLAYING );
                           modified = true;
                        }
                     else if( this.audio.audioService.isPaused() )
                     {
                        this.audio.audioCacheService.setStatus( cacheKey, CacheState.PAUSED );
                        modified = true;
                     }
                  }
               }
            }
         }
         else // no audio player
         {
            // With no player service, nothing can be current, so playback states are left as
            // stored and only downloaded flags are rechecked.
            final int listSize = this.audio.playlist.size();
            for( int i = 0; ( i < listSize ) && ( ! isCancelled() ); ++i )
            {
               final AudioItem item = this.audio.playlist.getItem( i );
               if( item != null )
               {
                  final String cacheKey = item.getUri();

                  if( this.audio.audioCacheService.isKnown( cacheKey ))
                  {
                     final CacheItem cacheItem = this.audio.audioCacheService.getItem( cacheKey );
                     if( cacheItem.isDownloaded() )
                        if( ! ( hasWifi && this.audio.isTrackCached( cacheKey ) ))
                        {
                           this.audio.audioCacheService.setDownloaded( cacheKey, false );
                           modified = true;
                        }
                  }
               }
            }
         }
      }

      // Becomes true once any setDownloaded or setStatus call is made, even when it writes the
      // value already held.
      return modified;
   }

   @Override final protected void onCancelled()
   {
   }

   @Override final protected void onPostExecute( final Boolean pResult )
   {
      // The list is redrawn only for a run that was not cancelled and wrote at least one record. A
      // null adapter is skipped.
      if( ! isCancelled() )
         if( pResult.booleanValue() )
         {
            final BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
            if( adapter != null )
               adapter.notifyDataSetChanged();
         }
   }
}
