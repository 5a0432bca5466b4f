/*
 * Turns the audio service's broadcasts into changes on the activity's buttons, seek bar, time
 * label, title and list. Every broadcast is dropped unless the activity's playlist is the one the
 * service is playing. STATE_CHANGED switches on the player state. POSITION_CHANGED moves the seek
 * bar. NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title. TRACK_CHANGED is matched but changes
 * nothing.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio58456$AudioServiceReceiver extends BroadcastReceiver
{
  final Audio58456 activity;

  public Audio58456$AudioServiceReceiver(Audio58456 paramAudio)
  {
    this.activity = paramAudio;
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String action = paramIntent.getAction();
    if (this.activity.isPlayingCurrentPlaylist())
    {
      if ("com.prilezo.english.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.prilezo.english.extra.STATE");
        paramIntent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
        // PlayerState.valueOf throws if the STATE extra is missing or names no constant, because
        // an enum's valueOf rejects null and unknown names.
        switch (PlayerState.valueOf(state))
        {
        // Preparing shows the pause button and sets the progress and time to zero. The title is
        // read from the service only while audioService is set.
        case Preparing:
          if (this.activity.audioService != null)
            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
          Audio58456.updatePlayPauseButtons(this.activity, true);
          Audio58456.stopBlinking(this.activity);
          if (this.activity.seekBar != null)
            this.activity.seekBar.setProgress(0);
          Audio58456.setCurrentTime(this.activity, "0:00");
          break;
        case Stopped:
          Audio58456.resetSeekBar(this.activity);
          Audio58456.updatePlayPauseButtons(this.activity, false);
          Audio58456.stopBlinking(this.activity);
          // On stop the title is blanked unless it already holds the no_track text, so that
          // placeholder stays on screen.
          if ((this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))))
            this.activity.setTrackTitle("");
          break;
        case Playing:
          this.activity.updateSeekBar();
          Audio58456.updatePlayPauseButtons(this.activity, true);
          Audio58456.stopBlinking(this.activity);
          break;
        case Paused:
          Audio58456.updatePlayPauseButtons(this.activity, false);
          Audio58456.startBlinking(this.activity);
          break;
        default:
          break;
        }
        BaseAdapter localBaseAdapter = (BaseAdapter)this.activity.getListAdapter();
        if (localBaseAdapter != null)
          localBaseAdapter.notifyDataSetChanged();
      }
      else if ("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action))
      {
        if (this.activity.seekBar != null)
        {
          // The same value sets both the seek bar progress and the time label, so it has to be in
          // the unit updateSeekBar uses for the bar's maximum, which is the service's duration.
          int i = paramIntent.getIntExtra("com.prilezo.english.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(i);
          Audio58456.setCurrentTime(this.activity, Audio58456.formatTime(i));
        }
      }
      else if ("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String str = paramIntent.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT");
        if ((str != null) && (str.length() != 0))
        {
          // while stopped, a leftover title is cleared instead of shown
          if ((this.activity.audioService != null) && (this.activity.audioService.getState() == PlayerState.Stopped)
              && (this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))))
            str = "";
        }
        else
        {
          // A null or empty text becomes the no_track placeholder. A non-empty text is shown
          // unless the service is stopped and the title is not already that placeholder.
          str = this.activity.getString(R.string.no_track);
        }
        this.activity.setTrackTitle(str);
      }
      else if ((!"com.prilezo.english.broadcast.TRACK_CHANGED".equals(action))
          && ("com.prilezo.english.broadcast.ERROR".equals(action)))
      {
        // Only ERROR reaches here, because TRACK_CHANGED is excluded first. A missing message
        // leaves the title as it was.
        String errMsg = paramIntent.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE");
        if (errMsg != null)
          this.activity.setTrackTitle(errMsg);
      }
    }
  }
}
