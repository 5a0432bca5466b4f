package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from the audio streaming service
 */
public class Audio58461$AudioServiceReceiver
    extends BroadcastReceiver {
    final Audio58461 activity;

    /**
     * Keeps the activity for the whole life of the receiver, which onStart creates and onStop
     * unregisters.
     */
    public Audio58461$AudioServiceReceiver(Audio58461 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context,
                                       Intent intent) {
        String action = intent.getAction();
        // If this audio service is not streaming the current playlist,
        // ignore this broadcast.
        if (activity.isServicePlayingPlaylist()) {

            if ("com.prilezo.english.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.prilezo.english.extra.STATE");
                intent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                PlayerState state = PlayerState.valueOf(stateName);

                switch (state) {
                // Preparing shows the pause button, stops the blinking and sets the position to
                // 0:00 before playback begins.
                case Preparing:
                    // Display the correct status text
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    // Show pause icon; hide play icon
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;

                case Stopped:
                    activity.resetProgress();
                    activity.updatePlayPauseButtons(false);
                    activity.stopBlinking();
                    // Just set to a blank title unless it already
                    // shows the "no track" text.
                    if (activity.statusText != null) {
                        if (activity.statusText.equals(activity.getString(R.string.no_track))) {
                            // Leave alone
                        } else {
                            activity.setTrackTitle("");
                        }
                    }
                    break;

                case Playing:
                    activity.refreshPlaybackUi();
                    // Now swap the play icons
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    break;

                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startBlinking();
                    break;
                default:
                    break;
                }

                // Also update the list
                BaseAdapter adapter 
                    = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prilezo.english.broadcast.POSITION_CHANGED"
                       .equals(action)) {
                if (activity.seekBar != null) {
                    // Update the progress bar
                    int seekPos 
                        = intent.getIntExtra("com.prilezo.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPos);
                    activity.setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Update the now-playing text
                String statusText 
                        = intent.getStringExtra
                                ("com.prilezo.english.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". While the service is stopped, any new text
                // clears the title, unless the title currently shows "no track"; in that case the
                // new text is kept.
                if ((statusText == null)
                        || (statusText.length() == 0)) {
                    // Show the "no track" text instead
                    statusText
                            = activity.getString(R.string.no_track);
                } else if ((activity.audioService != null)
                        && (activity.audioService.getState()
                                == PlayerState.Stopped)
                        && (activity.statusText != null)
                        && !activity.statusText
                                .equals(activity.getString(R.string.no_track))) {
                    // Clear the title while stopped
                    statusText 
                            = "";
                }
                activity.setTrackTitle
                        (statusText);
            } else if ("com.prilezo.english.broadcast.ERROR"
                    .equals(action)) {
                // Show the error message as the now-playing text
                String statusText 
                        = intent.getStringExtra
                                ("com.prilezo.english.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (statusText != null) {
                    activity.setTrackTitle
                            (statusText);
                }
            }
        }
    }
}
