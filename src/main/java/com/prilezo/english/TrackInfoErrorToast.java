/*
 * Closes dialog 3 and shows a long toast saying the track info could not be read. Unlike
 * ErrorInfoTask, it leaves infoTask and trackInfoItem as they are.
 */
package com.prilezo.english;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audio58449 audio;
	
	TrackInfoErrorToast( Audio58449 audio )
	{
		super();
		
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		
		audio.removeDialog( 3 );
		
		// Unable to read track info.
		final Toast toast = Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
		toast.show();
	}
}
