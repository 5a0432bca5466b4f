/*
 * Turns audio service broadcasts into updates on an Audio58452 screen. Play state switches the
 * play and pause buttons and the blinking ticker, position moves the seek bar, and text broadcasts
 * set the title. Everything is skipped unless the activity's playlist is the one the service
 * holds, so news about another playlist leaves this screen alone. The activity registers the
 * receiver in onStart and unregisters it in onStop.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio58452$AudioServiceReceiver extends BroadcastReceiver {

	final Audio58452 activity;

	public Audio58452$AudioServiceReceiver(Audio58452 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.isCurrentPlaylistPlaying()) {
			String action = intent.getAction();
			String text = null;

			if ("com.prilezo.english.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws if STATE is missing or is not a PlayerState name.
				PlayerState play = PlayerState.valueOf(intent
						.getStringExtra("com.prilezo.english.extra.STATE"));
				int playerType = intent
						.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE",
								0);

				switch (play) {
				// Preparing shows pause, stops the ticker, and resets the time to 0:00 before the
				// duration is known.
				case Preparing:
					if (null != activity.audioService) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					Audio58452.showPlayPause(activity, true);
					Audio58452.stopBlinking(activity);

					if (null != activity.seekBar) {
						activity.seekBar.setProgress(0);
					}

					Audio58452.setCurrentTime(activity, "0:00");
					break;

				case Stopped:
					Audio58452.resetSeekBar(activity);
					Audio58452.showPlayPause(activity, false);
					Audio58452.stopBlinking(activity);

					// The title is cleared only when it does not already show the no-track text,
					// so that placeholder stays.
					if (null != activity.statusText
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

				case Playing:
					activity.onAudioServiceConnected();
					Audio58452.showPlayPause(activity, true);
					Audio58452.stopBlinking(activity);
					break;

				case Paused:
					Audio58452.showPlayPause(activity, false);
					Audio58452.startBlinking(activity);
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so the list reflects the new player
				// state.
				BaseAdapter adapter = ((BaseAdapter) activity.getListAdapter());

				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != activity.seekBar) {
					// A missing extra moves the bar and the time back to 0.
					int seekPosition = intent.getIntExtra(
							"com.prilezo.english.extra.SEEK_POSITION",
							0);
					activity.seekBar.setProgress(seekPosition);
					Audio58452.setCurrentTime(activity, Audio58452.formatTime(seekPosition));
				}
			} else if ("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT");

				// Missing or empty text becomes the no-track string. While the service is stopped,
				// new text becomes an empty title unless the title currently shows the no-track
				// string.
				if ((null == text) || (text.length() == 0)) {
					text = activity.getString(R.string.no_track);
				} else {
					if (null != activity.audioService) {
						PlayerState playerState = activity.audioService.getState();

						if (playerState == PlayerState.Stopped) {
							if ((null != activity.statusText)
									&& !activity.statusText.equals(activity
											.getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}

				if (null != text) {
					activity.setTrackTitle(text);
				}
			} else if ("com.prilezo.english.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update on a track change
			} else if ("com.prilezo.english.broadcast.ERROR".equals(action)) {
				// Error text replaces the title only when the broadcast carries some.
				text = intent.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE");

				if (null != text) {
					activity.setTrackTitle(text);
				}
			}
		}

	}

}
