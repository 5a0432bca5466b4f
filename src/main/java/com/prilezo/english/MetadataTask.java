/*
 * Reads title, artist, album, year, duration and genre from an asset file descriptor on a
 * background thread and hands the result to a MetadataCallback on the UI thread. doInBackground
 * passes its first argument to readMetadata. readMetadata returns MediaMetadata.empty() for a null
 * descriptor or any runtime failure. onPostExecute skips the callback if the task was cancelled,
 * and onCancelled drops the listener.
 */
package com.prilezo.english;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataTask extends AsyncTask implements TrackInfoTask
{
	
	private MetadataCallback listener;
	
	public MetadataTask( MetadataCallback listener )
	{
		super();
		
		this.listener = listener;
	}
	
	private static MediaMetadata readMetadata( AssetFileDescriptor... fds )
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		// A null descriptor skips this block and its finally.
		if ( fds[0] != null )
		{
			
			try
			{
				
				AssetFileDescriptor afd = fds[0];
				
				retriever.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
				
				// The artist falls back to the album artist when no artist tag is present.
				return new MediaMetadataBuilder().setTitle( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE ) ).setArtist( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ) != null ? retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ) : retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST ) ).setAlbum( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM ) ).setYear( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR ) ).setDuration( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION ) ).setGenre( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_GENRE ) ).build();
				
			}
			catch ( IllegalArgumentException iae )
			{
				// IllegalArgumentException, which setDataSource throws for an unusable descriptor,
				// is logged, and the empty result is returned below.
				iae.printStackTrace();
				
			}
			catch ( RuntimeException re )
			{
				re.printStackTrace();
				
			}
			finally
			{
				// The API level compiled against declares IOException here; a failed release leaves
				// nothing to do.
				try { retriever.release(); } catch ( IOException ioe ) { }
			}
			
		}
		
		// With a null descriptor the finally above never ran, so the retriever is released here
		// instead.
		if ( fds[0] == null )
		{
			try { retriever.release(); } catch ( IOException ioe ) { }
		}
		
		// Reached only for a null descriptor or a caught failure.
		return MediaMetadata.empty();
	}
	
	@Override
	protected final Object doInBackground( Object[] fds )
	{
		// execute must receive the descriptor as its first argument; any further arguments are
		// ignored.
		return readMetadata( new AssetFileDescriptor[] { (AssetFileDescriptor) fds[0] } );
	}
	
	@Override
	protected final void onCancelled()
	{
		// With the listener dropped, no callback can follow a cancel; onPostExecute also checks
		// isCancelled.
		this.listener = null;
	}
	
	@Override
	protected final void onPostExecute( Object result )
	{
		MediaMetadata inf = (MediaMetadata) result;
		
		if ( !this.isCancelled() )
		{
			
			if ( this.listener != null )
			{
				listener.onMetadata( inf );
			}
			
		}
		
	}
}
