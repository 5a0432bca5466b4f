/*
 * Shows the track-info dialog with only the item's title and description when its metadata can't
 * be read. It removes dialog 3, clears the pending task and blanks the other fields, then shows
 * dialog 2 and logs an analytics event.
 */
package com.prilezo.english;

final class ErrorInfoTask implements Runnable
{
	final Audio58449 audio;
	final AudioItem item;
	
	ErrorInfoTask( Audio58449 audio, AudioItem item )
	{
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		
		audio.trackInfoItem = null;
		
		audio.infoTask = null;
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		// The scroll position is reset so that ScrollToRunnable opens the new text at the top.
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
		
		Analytics.trackEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
