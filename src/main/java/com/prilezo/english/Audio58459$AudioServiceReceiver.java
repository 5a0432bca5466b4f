/*
 * Mirrors audio service broadcasts into the owning Audio58459 screen: the play and pause buttons,
 * seek bar, elapsed time text and track title. Every broadcast is ignored unless
 * activity.isPlayingPlaylist() is true, so a service that is playing some other playlist leaves
 * this screen untouched. State changes also stop or start the activity's shared progressUpdater,
 * which only the Paused state starts, and finish by notifying the list adapter so the rows redraw
 * for the new state. Position, now-playing text and error broadcasts each write one piece of the
 * UI through the activity's setters.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives status change messages from AudioService and updates our UI as needed.
 */
public class Audio58459$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set once by the constructor; every branch reads and writes this activity's package-private
     * fields and calls its setters.
     */
    final Audio58459 activity;

    /**
     * Constructor that takes a reference to our Activity so we can update our UI.
     *
     * @param activity
     *            Activity that will be updated.
     */
    public Audio58459$AudioServiceReceiver(Audio58459 activity)
    {
        this.activity = activity;
    }

    /**
     * Performs processing of messages received from other components.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The action string picks the branch; an action matching none of the branches below does
        // nothing.
        String action = intent.getAction();
        // isPlayingPlaylist is false while activity.audioService or activity.playlist is null, or
        // while the service holds a different playlist, and all of those broadcasts are dropped.
        if (activity.isPlayingPlaylist())
        {
            if ("com.prilezo.english.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.prilezo.english.extra.STATE");
                intent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant, because
                // valueOf throws IllegalArgumentException for any other text and
                // NullPointerException when the extra is absent.
                PlayerState state = PlayerState.valueOf(newState);

                // A state other than the four handled here skips the switch and only reaches the
                // adapter refresh below.
                switch (state)
                {
                // Preparing resets the display for a new track: the title comes from the service,
                // the pause button shows, progressUpdater stops, and progress goes back to 0:00.
                case Preparing:
                    if (activity.audioService != null)
                    {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    // Passing true shows the pause button only when isPlayingPlaylist holds, which
                    // the outer check has already ensured.
                    activity.updatePlayPauseButtons(true);
                    // Wherever progressUpdater is stopped, the time view is set visible straight
                    // afterwards, so stopping it never leaves the view hidden.
                    if (activity.progressUpdater != null && activity.currentTimeView != null)
                    {
                        activity.progressUpdater.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;

                // onStop sets activity.seekBar to null, so Stopped looks it up again before it
                // zeroes the progress and time and shows the play button.
                case Stopped:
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
                    if (activity.progressUpdater != null && activity.currentTimeView != null)
                    {
                        activity.progressUpdater.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // statusText holds the last title passed to setTrackTitle. It is compared by
                    // value with the no-track string, so that text stays on screen after a stop
                    // while any other title is cleared.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        // Clear the track title unless it shows the no-track text
                        activity.setTrackTitle("");
                    }
                    break;

                // Playing rereads duration, position and title through onAudioServiceConnected,
                // which also schedules progressRunnable when the service reports it is playing.
                case Playing:
                    activity.onAudioServiceConnected();
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressUpdater != null && activity.currentTimeView != null)
                    {
                        activity.progressUpdater.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused is the only state that starts progressUpdater; Preparing, Stopped and
                // Playing all stop it.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressUpdater != null)
                    {
                        activity.progressUpdater.start();
                    }
                    break;
                }

                // The cast requires the adapter that refreshList installs to extend BaseAdapter.
                // Before refreshList has run the adapter is null, and nothing is notified.
                BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are skipped until onAudioServiceConnected or a Stopped
                // broadcast has looked up the seek bar.
                if (activity.seekBar != null)
                {
                    // The position uses the same units as
                    // seekBar.setMax(audioService.getDuration()) and TimeFormatter.format; a
                    // missing extra reads as position 0.
                    int seekPosition = intent.getIntExtra("com.prilezo.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT");
                // An absent or empty text is replaced by the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null &&
                        activity.audioService.getState() == PlayerState.Stopped &&
                        activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                    // Playback is stopped, so show no track title
                    nowPlayingText = "";
                }
                // While the service is Stopped, a non-empty text is blanked unless the title
                // already shows the no-track string. Example: the title shows a track name and a
                // new name arrives, so an empty title is set; if the title shows the no-track
                // string instead, the new name is shown as sent.
                activity.setTrackTitle(nowPlayingText);
            }
            else if ("com.prilezo.english.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update for a track change
            }
            else if ("com.prilezo.english.broadcast.ERROR".equals(action))
            {
                // A missing ERROR_MESSAGE extra leaves the title as it is; otherwise the message
                // replaces the track title and statusText.
                String statusMessage = intent.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE");
                if (statusMessage != null)
                {
                    activity.setTrackTitle(statusMessage);
                }
            }
        }
    }
}
