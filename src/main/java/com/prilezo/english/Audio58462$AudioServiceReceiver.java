/*
 * Updates the player screen from the audio service's broadcasts. State changes drive the play and
 * pause buttons, the seek bar, the blinking time and the title; position changes move the seek
 * bar; text and error broadcasts set the title. Every broadcast is ignored unless the activity's
 * playlist is the one the service is playing, so a service playing another playlist never changes
 * this screen.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio58462$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Set once in the constructor; the activity registers a new instance in onStart and drops it
	 * in onStop.
	 */
	final Audio58462 activity;
	
	public Audio58462$AudioServiceReceiver(Audio58462 activity)
	{	
		this.activity	= activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String		action			= intent.getAction();

		if (activity.isPlayingPlaylist()) {
			if ("com.prilezo.english.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlayerState constant, because valueOf throws on null
				// or on an unknown name.
				String			stateValue	= intent.getStringExtra("com.prilezo.english.extra.STATE");
				intent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
				PlayerState		state		= PlayerState.valueOf(stateValue);
				
				switch (state)
				{
					// A new track is loading: show its title and the pause button, stop any
					// blinking, and set the seek bar and time back to zero.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						Audio58462.setPlayingButtons(activity, true);
						Audio58462.stopTimeBlinking(activity);
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						Audio58462.showCurrentTime(activity, "0:00");
						break;
						
					case Playing:
						activity.updateSeekBar();
						Audio58462.setPlayingButtons(activity, true);
						Audio58462.stopTimeBlinking(activity);
						break;
						
					// Paused keeps the position on screen but makes the current time blink through
					// the progress timer.
					case Paused:
						Audio58462.setPlayingButtons(activity, false);
						Audio58462.startTimeBlinking(activity);
						break;
						
					// A stopped player clears the title unless it already shows the no-track text,
					// which is then left in place.
					case Stopped:
						Audio58462.resetSeekBar(activity);
						Audio58462.setPlayingButtons(activity, false);
						Audio58462.stopTimeBlinking(activity);
						if (activity.statusText != null) {
							if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
						}
						break;
						
					default:
						break;
				}
				
				// Rows are redrawn after every state change so that the list can reflect the new
				// player state.
				BaseAdapter	adapter	= (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} 
			else	

			if ("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The same position value moves the bar and, through formatTime, becomes the
					// current-time label.
					int		position		= intent.getIntExtra("com.prilezo.english.extra.SEEK_POSITION", 0);
					
					activity.seekBar.setProgress(position);
					Audio58462.showCurrentTime(activity, Audio58462.formatTime(position));
				}
			}
			else	

			if ("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String	message	= intent.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT");

				// Missing or empty text becomes the no-track string. Non-empty text is blanked
				// while the service is stopped and the title does not already show the no-track
				// string, as in the Stopped case above.
				if (message == null  ||  message.length() == 0) {
					message			= activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null  &&  activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null) {
							if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
								message	= "";
							}
						}
					}
				}
				activity.setTrackTitle(message);
			}
			else	

			if ("com.prilezo.english.broadcast.ERROR".equals(action)) {
				String	message	= intent.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE");

				// An error broadcast without a message leaves the title unchanged.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
