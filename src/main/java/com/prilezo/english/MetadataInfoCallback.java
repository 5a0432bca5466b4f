package com.prilezo.english;

/**
 * Shows track info for a local item from its tag metadata; a null result shows empty artist, album
 * and year.
 */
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
	public final void onMetadataLoaded( MediaMetadata inf )
	{
		audio.removeDialog( 3 );
		
		audio.clearTrackInfoTask();
		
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
		
		// Local items have no stream status.
		audio.trackInfoStream = "";
		audio.trackInfoDescription = item.getDescription();
		
		audio.updateTrackInfo();
		
		audio.trackInfoShown = true;
		audio.closeTrackInfoSource();
		
		audio.showDialog( 2 );
		
		Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" );
	}
}
