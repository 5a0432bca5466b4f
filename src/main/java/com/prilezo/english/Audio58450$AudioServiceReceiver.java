/*
 * Turns playback broadcasts from the audio service into updates of the audio screen's title, seek
 * bar, time display and play/pause buttons. The screen creates it with itself as the target in
 * onStart, registers it for five actions, and unregisters it in onStop. Every action is ignored
 * unless the screen's playlist is the one the service is playing, so broadcasts about another
 * screen's list leave this screen untouched. A state change also tells the list adapter to redraw
 * its rows.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio58450$AudioServiceReceiver
	extends BroadcastReceiver {
	
	final Audio58450 activity;
	
	/*
	 * Constructor
	 */
	public Audio58450$AudioServiceReceiver(Audio58450 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Maps the STATE extra to a PlayerState constant by name. A missing or unknown name yields
	 * null, so onReceive skips the state switch instead of throwing.
	 */
	private static PlayerState parseState(String stateString) {
		if (stateString == null) {
			return null;
		}
		try {
			return PlayerState.valueOf(stateString);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlayingPlaylist()) {
	        if ("com.prilezo.english.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateString =
	        			intent.getStringExtra("com.prilezo.english.extra.STATE");
	        	intent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
	        	PlayerState state = parseState(stateString);
	        	if (state != null) {
		        switch (state) {
		    	// Preparing shows the track title and the pause button and rewinds the bar and
		    	// time to zero before any position is known.
		    	case Preparing:
		    		if (activity.audioService != null) {
		    			activity.setTrackTitle(activity.audioService.getNowPlayingText());
		    		}
		        	activity.updatePlayPauseButtons(true);
		        	activity.stopBlinking();
		    		if (activity.seekBar != null) {
		    			activity.seekBar.setProgress(0);
		    		}
		    		activity.setCurrentTime("0:00");
		    		break;
		        // Stopped clears the title only when it isn't already the no-track text, so that
		        // placeholder survives a stop.
		        case Stopped:
		        	activity.resetProgress();
		        	activity.updatePlayPauseButtons(false);
		        	activity.stopBlinking();
		    		if (activity.statusText != null &&
		    				!activity.statusText.equals(
		    						activity.getString(R.string.no_track))) {
		    			activity.setTrackTitle("");
		    		}
		        	break;
		    	case Playing:	
		    		// Update the track info
		    		activity.updateProgress();
		        	activity.updatePlayPauseButtons(true);
		        	activity.stopBlinking();
		    		break;
		    	case Paused:
		        	activity.updatePlayPauseButtons(false);
		    		// Blink the time display while paused
		        	activity.startBlinking();
		    		break;
		    	default:
		    	}
	        	}
	        	// Notify the list adapter
	    		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
	        } else
	        if ("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (activity.seekBar != null) {
		        	// The seek position defaults to 0, so a broadcast without the extra rewinds
		        	// the bar and shows the zero time.
		        	int seekPosition = intent.getIntExtra(
		        			"com.prilezo.english.extra.SEEK_POSITION", 0);
		        	activity.seekBar.setProgress(seekPosition);
	    			activity.setCurrentTime(TimeFormatter.format(seekPosition));
	        	}
	        } else
	        if ("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra(
						"com.prilezo.english.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no-track text. A real title is blanked
				// while the service is stopped, unless the screen already shows the no-track text.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = activity.getString(R.string.no_track);
				} else if (activity.audioService != null &&
						activity.audioService.getState() ==
								PlayerState.Stopped &&
								activity.statusText != null &&
								!activity.statusText.equals(
										activity.getString(R.string.no_track))) {
					trackTitle = "";
				}
				activity.setTrackTitle(trackTitle);
	        } else
	        if ("com.prilezo.english.broadcast.TRACK_CHANGED".equals(action)) {
	        } else
	        if ("com.prilezo.english.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.prilezo.english.extra.ERROR_MESSAGE");
				// Update the title
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
		    }
        }
    }
}
