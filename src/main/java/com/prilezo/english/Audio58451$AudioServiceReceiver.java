/*
 * Turns the player service's broadcasts into updates of the playback controls on the Audio58451
 * screen. Every broadcast is dropped unless isPlaylistPlaying reports that the service is playing
 * this screen's playlist. A state change sets the play and pause buttons, the blinking of the
 * elapsed time, the seek bar and the title, and then redraws the list. Position broadcasts move
 * the seek bar, and now-playing text or error broadcasts replace the title. The receiver reads and
 * writes the activity's package-visible fields directly; the activity registers it in onStart and
 * unregisters it in onStop.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio58451$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * The screen whose views and fields every branch updates; it is set once in the constructor.
	 */
	final Audio58451 activity;

	public Audio58451$AudioServiceReceiver(Audio58451 context)
	{
		super();
		activity = context;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Perform the received action, if applicable
		String action = intent.getAction();

		// This gate means the screen is not overwritten with another playlist's progress; with no
		// service or no local playlist it is false as well.
		if(activity.isPlaylistPlaying())
		{
			if("com.prilezo.english.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.prilezo.english.extra.STATE");
				intent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a name that is not a PlayerState
				// constant, and NullPointerException when the state extra is missing.
				PlayerState state = PlayerState.valueOf(stateStr);

				switch(state)
				{
					// A new track is loading, so the pause button shows and blinking stops. The
					// position is reset to 0 and 0:00 before any duration is known.
					case Preparing:
						if(activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						if(activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					// resetSeekBar looks up the seek bar if needed, zeroes it and writes 0:00, so
					// a later play starts from a clean display.
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopBlinking();

						// Clear the track title unless it already says "no track"
						if((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						// updateSeekBar reads the duration and position from the service and
						// schedules the one-second seekUpdater while the service plays.
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						break;
					case Paused:
						// The play button shows again and progressUpdater starts toggling the
						// elapsed time, which stopBlinking later leaves visible.
						activity.updatePlayPauseButtons(false);
						activity.startBlinking();
						break;
					default:
						break;
				}

				// Force an update of the list
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				// Each row is rebuilt against the new player state; a null adapter just skips the
				// redraw.
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action))
			{
				if(activity.seekBar != null)
				{
					// The value goes straight into setProgress, so it must use the same units as
					// the seek bar maximum, which updateSeekBar takes from getDuration. A missing
					// extra reads as 0.
					int seekPosition = intent.getIntExtra("com.prilezo.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String statusText = intent.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT");
				// Null or empty text is shown as the no_track string rather than a blank title.
				if((statusText == null) || (statusText.length() == 0))
				{
					statusText = activity.getString(R.string.no_track);
				}
				else
				{
					if(activity.audioService != null)
					{
						// Non-empty text that arrives while the service is stopped is blanked. The
						// exception is a current title that is null or already reads no_track;
						// then the incoming text is shown.
						if(activity.audioService.getState() == PlayerState.Stopped)
						{
							if((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
							{
								statusText = "";
							}
						}
					}
				}

				activity.setTrackTitle(statusText);
			}
			else if("com.prilezo.english.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if("com.prilezo.english.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title unchanged.
				if(errorMessage != null)
				{
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
