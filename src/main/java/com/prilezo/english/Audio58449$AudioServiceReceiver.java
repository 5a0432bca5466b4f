/*
 * Applies the audio service's broadcasts to the activity's player controls, but only while the
 * service holds the activity's own playlist. A state change sets the seek bar, play and pause
 * buttons, blinking time and title for the new PlayerState, then redraws the track list. Position
 * broadcasts move the seek bar and current time, text broadcasts set the title, and error
 * broadcasts show the message in the title's place. All of this runs through package-visible
 * fields and methods of the activity given to the constructor.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio58449$AudioServiceReceiver extends BroadcastReceiver {

	final Audio58449 audio;
    public Audio58449$AudioServiceReceiver(Audio58449 audioActivity) {
        this.audio = audioActivity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Broadcasts about another playlist, or any that arrive before a service is connected, are
		// dropped, because isPlayingPlaylist needs both a service and a matching list.
		if (audio.isPlayingPlaylist()) {
			
			if ("com.prilezo.english.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.prilezo.english.extra.STATE");
				int playerType = intent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of a PlayerState constant; Enum.valueOf
				// throws for any other string and for null.
				PlayerState playerState = PlayerState.valueOf(stateStr);

				switch (playerState) {
					case Stopped:
						audio.resetSeekBar();
						audio.updatePlayPauseButtons(false);
						audio.stopBlinking();
						// The no_track placeholder stays on screen; any other leftover title is
						// blanked when playback stops.
						if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
							audio.setTrackTitle("");
						}
						break;
					case Paused:
						audio.updatePlayPauseButtons(false);
						audio.startBlinking();
						break;
					case Preparing:
						if (audio.audioService != null) {
							audio.setTrackTitle(audio.audioService.getNowPlayingText());
						}

						audio.updatePlayPauseButtons(true);
						audio.stopBlinking();
						if (audio.seekBar != null) {
							audio.seekBar.setProgress(0);
						}
						audio.setTimeCurrent("0:00");
						break;
					case Playing:
						audio.updateSeekBar();
						audio.updatePlayPauseButtons(true);
						audio.stopBlinking();
						break;

				}
				
				// Rows are redrawn after every state change so that each row's indicators follow
				// the service.
				BaseAdapter list = (BaseAdapter) audio.getListAdapter();
				if (list != null) {
					list.notifyDataSetChanged();
				}
			} else if ("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
					int position = intent.getIntExtra("com.prilezo.english.extra.SEEK_POSITION", 0);
					audio.seekBar.setProgress(position);
					audio.setTimeCurrent(TimeFormatter.format(position));
				}
				
			} else if ("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingText = intent.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT");
				if (playingText == null || playingText.length() == 0) {
					playingText =  audio.getString(R.string.no_track);
				} else {
					// A non-empty text that arrives after the service has stopped becomes an empty
					// title, which matches the Stopped case, unless the placeholder is showing.
					if (audio.audioService != null && audio.audioService.getState() == PlayerState.Stopped && audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
						playingText = "";						
					}
				}
				audio.setTrackTitle(playingText);

				
			} else if ("com.prilezo.english.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.prilezo.english.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					audio.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
