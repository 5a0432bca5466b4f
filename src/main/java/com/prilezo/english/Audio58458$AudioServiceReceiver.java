/*
 * Mirrors the audio service's broadcasts onto the activity's controls, reading and writing its
 * fields directly (seekBar, progressTicker, blinkView, statusText). A state change sets the play
 * and pause buttons, the seek bar and the time text, then redraws the list rows. A position change
 * moves the seek bar, and a text change or an error replaces the track title. Nothing is applied
 * unless the activity's playlist is the one the service holds.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio58458$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio58458 activity;

    public Audio58458$AudioServiceReceiver(Audio58458 activity)
    {
    	super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
		// isPlaylistPlaying is false when there is no service or the service holds another
		// playlist, so broadcasts about other playlists are dropped.
		if (activity.isPlaylistPlaying())
		{
	    	if ("com.prilezo.english.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		java.lang.String newStateValue = intent.getStringExtra("com.prilezo.english.extra.STATE");
	    		intent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
	    		// The STATE extra must hold the name of a PlayerState constant, because valueOf
	    		// throws for any other string.
	    		PlayerState newState = PlayerState.valueOf(newStateValue);
	    		switch(newState)
	    		{
	    		// Preparing resets the bar and time to 0:00. The pause button shows because true
	    		// is passed and the playlist check above already holds.
	    		case Preparing:
	    	        if (activity.audioService != null)
	    	        {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
	    	        }
	    	        activity.updatePlayPauseButtons(true);
					// Stopping the ticker also forces the time text visible, so it is not left
					// hidden mid-blink.
					if (activity.progressTicker != null && activity.blinkView != null)
					{
						activity.progressTicker.stop();
						activity.blinkView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
	    			break;
	    		case Playing:
	    			activity.onConnected();
    			    activity.updatePlayPauseButtons(true);
	    			if (activity.progressTicker != null && activity.blinkView != null)
	    			{
	    				activity.progressTicker.stop();
	    				activity.blinkView.setVisibility(View.VISIBLE);
	    			}
	    			break;
	    		case Paused:
	    			activity.updatePlayPauseButtons(false);
	    	    	if (activity.progressTicker != null)
	    	    	{
	    	    		// Paused calls the ticker's start(); every other handled state calls stop().
	    	    		activity.progressTicker.start();
	    	    	}
	    			break;
	    		case Stopped:
	    	    	// onStop sets seekBar to null, so it is looked up again before being reset.
	    	    	if (activity.seekBar == null)
	    	    	{
	    	    		activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
	    	    	}
	    	    	if (activity.seekBar != null)
	    	    	{
	    	    		activity.seekBar.setProgress(0);
	    	    	}
	    	    	activity.setCurrentTimeText("0:00");
	    			activity.updatePlayPauseButtons(false);
	    			if (activity.progressTicker != null && activity.blinkView != null)
	    			{
	    				activity.progressTicker.stop();
	    				activity.blinkView.setVisibility(View.VISIBLE);
	    			}
	    			// The title is blanked on stop unless it already shows the no_track text,
	    			// which is kept.
	    			if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
	    			{
	    				activity.setTrackTitle("");
	    			}
	    			break;
	    		default:
	    			break;
	    		}
	            // Rows are redrawn after every state change, including unhandled ones, so per-row
	            // play state follows the service.
	            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	            if (adapter != null)
	            {
	                adapter.notifyDataSetChanged();
	            }
	    	}
	    	else if ("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action))
	    	{
	    		if (activity.seekBar != null)
	    		{
	    	      	// The same value feeds the seek bar and the time text. onConnected sets the
	    	      	// bar maximum from the service duration, so both use the unit TimeFormatter
	    	      	// formats.
	    	      	int position = intent.getIntExtra("com.prilezo.english.extra.SEEK_POSITION", 0);
	        		activity.seekBar.setProgress(position);
	        		activity.setCurrentTimeText(TimeFormatter.format(position));
	    		}
	    	}
	    	else if ("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    		String nowPlaying = intent.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT");
	    		// An empty or missing text shows no_track. Otherwise a stopped service blanks the
	    		// title, unless the title currently shows no_track: with statusText "Song A" and
	    		// the service stopped, the new text becomes "".
	    		if (nowPlaying == null || nowPlaying.length() == 0)
	    		{
	    			nowPlaying = activity.getString(R.string.no_track);
	    		} else {
	    			if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped)
	    			{
		    			if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
		    			{
		    				nowPlaying = "";
		    			}
	    			}
	    		}
	    		activity.setTrackTitle(nowPlaying);
	    	}
	    	else if ("com.prilezo.english.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("com.prilezo.english.broadcast.ERROR".equals(action))
	    	{
	    		java.lang.String message = intent.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE");
	    		// A missing message leaves the current title as it is.
	    		if (message != null)
	    		{
					activity.setTrackTitle(message);
	    		}
	    	}
		}
    }
}
