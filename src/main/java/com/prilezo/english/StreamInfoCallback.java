/*
 * Opens the track-info dialog for a stream using its server statistics. When real info arrives,
 * the title gains the current song, and a status block lists online state, listeners, peak,
 * maximum and bitrate. Otherwise only the item's title is shown. Artist, album and year are always
 * blank here.
 */
package com.prilezo.english;

final class StreamInfoCallback implements StreamInfoListener
{
	final Audio58449 audio;
	
	final AudioItem item;
	
	StreamInfoCallback( Audio58449 audio, AudioItem item )
	{
		super();
		
		this.audio = audio;
		
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo( StreamInfo inf )
	{
		audio.removeDialog( 3 );
		
		audio.trackInfoItem = null;
		
		// The empty StreamInfo is compared by reference, not by equals.
		if ( inf != null && inf != StreamInfo.empty() )
		{
			
			String n = System.getProperty( "line.separator" );
			String t = "";
			
			// For example, item "Radio" with song "Tune" gives Radio, a blank line, then Tune; an
			// empty song title leaves just Radio.
			if ( inf.getSongTitle().length() > 0 )
			{
				t = this.item.getTitle() + n + n + inf.getSongTitle();
			}
			else
			{
				t = this.item.getTitle();
			}
			
			audio.trackInfoTitle = t;
			
			StringBuffer b = new StringBuffer();
			
			// Any nonzero status counts as online.
			if ( inf.getStatus() != 0 )
			{
				b.append( audio.getString( R.string.metadata_status_online ) );
			}
			else
			{
				b.append( audio.getString( R.string.metadata_status_offline ) );
			}
			
			b.append( n );
			// Current and unique listeners share one line through the two format arguments.
			b.append( audio.getString( R.string.metadata_current_listeners, inf.getCurrentListeners(), inf.getUniqueListeners() ) );
			b.append( n );
			b.append( audio.getString( R.string.metadata_peak_listeners, inf.getPeakListeners() ) );
			b.append( n );
			b.append( audio.getString( R.string.metadata_max_listeners, inf.getMaxListeners() ) );
			b.append( n );
			b.append( audio.getString( R.string.metadata_bitrate, inf.getBitrate() ) );
			
			audio.trackInfoShoutcast = b.toString();
		}
		else
		{
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.infoTask = null;
		
		audio.showDialog( 2 );
		
		Analytics.trackEvent( "Audio", "Show Track Info", "7.html" );
	}
}
