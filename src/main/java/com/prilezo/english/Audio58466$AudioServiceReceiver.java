/*
 * Shows audio-service broadcasts in the playlist activity's controls. State changes drive the
 * play/pause buttons, seek bar, elapsed-time view and its blinking. Position updates move the seek
 * bar, and text and error broadcasts set the title line. It reads and writes the activity's
 * package-visible fields directly, and the activity registers it in onStart and unregisters it in
 * onStop.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio58466$AudioServiceReceiver extends BroadcastReceiver {
	final Audio58466 activity;

	public Audio58466$AudioServiceReceiver(Audio58466 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// canSeek needs a bound service whose playlist matches the activity's, so broadcasts about
		// another playlist never touch this screen.
		if (!activity.canSeek()) {
			return;
		}
 
        if ("com.prilezo.english.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.prilezo.english.extra.STATE");
            intent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
            // Enum valueOf throws if the extra is missing or names no PlayerState constant.
            PlayerState state = PlayerState.valueOf(stateName);

            switch (state) {
                case Preparing:
                    if (activity.service != null)
                        activity.setTrackTitle(activity.service.getNowPlayingText());

                    activity.updatePlayButtons(true);

                    // Stopping the timer ends the paused blink; forcing VISIBLE keeps the time
                    // from being left hidden mid-blink.
                    if (activity.trackTimer != null && activity.blinkView != null) {
                        activity.trackTimer.stop();
                        activity.blinkView.setVisibility(View.VISIBLE);
                    }

                    if (activity.progressBar != null)
                        activity.progressBar.setProgress(0);

                    activity.setTimeText("0:00");
                    break;
                case Stopped:
                    // onStop nulls progressBar, so it is looked up again before the reset.
                    if (activity.progressBar == null)
                        activity.progressBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    if (activity.progressBar != null)
                        activity.progressBar.setProgress(0);

                    activity.setTimeText("0:00");

                    activity.updatePlayButtons(false);

                    if (activity.trackTimer != null && activity.blinkView != null) {
                        activity.trackTimer.stop();
                        activity.blinkView.setVisibility(View.VISIBLE);
                    }

                    // A real track title is blanked, while the no_track placeholder is left in
                    // place.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;
                case Playing:
                    activity.bindControls();
                    activity.updatePlayButtons(true);

                    if (activity.trackTimer != null && activity.blinkView != null) {
                        activity.trackTimer.stop();
                        activity.blinkView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    activity.updatePlayButtons(false);

                    // While paused, the timer toggles the elapsed-time view on and off.
                    if (activity.trackTimer != null)
                        activity.trackTimer.start();
                    break;
            }

            // The list is redrawn after every state change so its rows can pick up the new state.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if ("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.progressBar != null) {
                int position = intent.getIntExtra("com.prilezo.english.extra.SEEK_POSITION", 0);
                activity.progressBar.setProgress(position);
                activity.setTimeText(TimeFormatter.format(position));
            }
        } else if ("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT");

            // Null or empty text shows the no_track string. A non-empty text still becomes an
            // empty title when the service is Stopped and the title shows something other than
            // no_track, for example a track name.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
                nowPlayingText = activity.getString(R.string.no_track);
            } else {
                if (activity.service != null && activity.service.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    nowPlayingText = "";
            }

            activity.setTrackTitle(nowPlayingText);
        } else if ("com.prilezo.english.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE");

            if (errorMessage != null)
                activity.setTrackTitle(errorMessage);
        }
	}
}
