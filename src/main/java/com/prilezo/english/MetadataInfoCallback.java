/*
 * Receives the metadata read by MetadataTask and opens the track-info dialog with it. It removes
 * dialog 3, takes the title and description from the item, and takes the artist, album and year
 * from the metadata, blanking them when the metadata is null. Then it resets the scroll position,
 * clears the pending task, shows dialog 2 and logs the event.
 */
package com.prilezo.english;

final class MetadataInfoCallback implements MetadataCallback
{
	final Audio58449 audio;
	
	final AudioItem item;
	
	MetadataInfoCallback( Audio58449 audio, AudioItem item )
	{
		super();
		
		this.audio = audio;
		
		this.item = item;
	}
	
	@Override
	public final void onMetadata( MediaMetadata inf )
	{
		audio.removeDialog( 3 );
		
		audio.trackInfoItem = null;
		
		audio.trackInfoTitle = item.getTitle();
		
		if ( inf != null )
		{
			audio.trackInfoArtist = inf.getArtist();
			audio.trackInfoAlbum = inf.getAlbum();
			audio.trackInfoYear = inf.getYear();
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.infoTask = null;
		
		audio.showDialog( 2 );
		
		Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" );
	}
}
