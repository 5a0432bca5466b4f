/*
 * Turns AudioService broadcasts into screen updates on its Audio58454. State changes switch the
 * play and pause buttons, the blinking of the paused time and the seek bar. Position changes move
 * the seek bar and the time text. Title and error broadcasts set the status line. Every broadcast
 * is ignored unless the service is playing the screen's own playlist, and player states arrive as
 * strings that are parsed with PlayerState.valueOf.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio58454$AudioServiceReceiver extends BroadcastReceiver {
  final Audio58454 activity;

  public Audio58454$AudioServiceReceiver(Audio58454 activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if(activity.isPlayingCurrentPlaylist()) {
      if("com.prilezo.english.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.prilezo.english.extra.STATE");
        intent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);

        // The STATE extra must hold the exact name of a PlayerState constant, because valueOf
        // accepts no other text.
        PlayerState appState = PlayerState.valueOf(stateText);
        switch(appState) {
          case Preparing:
            if(activity.audioService != null) {
              activity.setStatusText(activity.audioService.getNowPlayingText());
            }
            activity.updatePlayPauseButtons(true);
            // Preparing starts a new track, so any blinking left over from a pause stops and both
            // the bar and the time go back to zero.
            activity.stopBlinking();
            if(activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }
            activity.setCurrentTime("0:00");
            break;
          case Stopped:
            activity.resetProgress();
            activity.updatePlayPauseButtons(false);
            activity.stopBlinking();
            // The title is cleared only when it isn't already the no_track placeholder, so the
            // placeholder stays visible after a stop.
            if(activity.statusMessage != null && !activity.statusMessage.equals(activity.getString(R.string.no_track))) {
              // Hide the song title after stopping
              activity.setStatusText("");
            }
            break;
          case Playing:
            activity.updateProgress();
            activity.updatePlayPauseButtons(true);
            activity.stopBlinking();
            break;
          case Paused:
            activity.updatePlayPauseButtons(false);
            // Paused is the only state that starts the blinking time; the other three states stop
            // it.
            activity.startBlinking();
            break;
          default:
            break;
        }

        // Row icons depend on the player state, so the list is redrawn after every state change,
        // including states that hit the default branch.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged(); // force updating of icons
        }
      }
      else if("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action)) {
        if(activity.seekBar != null) {
          int seekPosition = intent.getIntExtra("com.prilezo.english.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(seekPosition);
          // The same position value drives the bar and the formatted time, so it must be in the
          // units of the seek bar maximum that updateProgress takes from getDuration.
          activity.setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT");

        // A missing or empty title falls back to no_track. A real title is blanked while the
        // service is stopped, the same as the Stopped branch, unless the status already shows
        // no_track.
        if(nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = activity.getString(R.string.no_track);
        }
        else if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped &&
              activity.statusMessage != null && !activity.statusMessage.equals(activity.getString(R.string.no_track))) {
          // Hide the song title after stopping
          nowPlayingText = "";
        }
        activity.setStatusText(nowPlayingText);
      }
      else if("com.prilezo.english.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if("com.prilezo.english.broadcast.ERROR".equals(action)) {
        // An error broadcast without a message leaves the status line unchanged.
        String nowPlayingText = intent.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE");
        if(nowPlayingText != null) {
          activity.setStatusText(nowPlayingText);
        }
      } // if error
    }
  }
}
