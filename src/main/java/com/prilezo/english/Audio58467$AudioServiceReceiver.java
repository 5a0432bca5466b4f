/*
 * Updates the player screen from AudioService broadcasts. State changes set the title, the play
 * and pause buttons, the blinking and the seek bar; position changes move the seek bar and time
 * label; text changes set the title; errors show their message. onStart registers it for these
 * actions and onStop unregisters it, and each branch first requires that the service holds the
 * screen's playlist.
 */
package com.prilezo.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio58467$AudioServiceReceiver extends BroadcastReceiver {

   /**
    * The screen whose fields and views every branch reads and updates; the screen creates this
    * receiver in onStart and passes itself in.
    */
   final Audio58467 activity;


   public Audio58467$AudioServiceReceiver(Audio58467 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist are dropped, so playback started from a different screen
      // never changes these controls; isPlayingPlaylist is also false while the service is
      // unbound.
      if(this.activity.isPlayingPlaylist()) {
         if("com.prilezo.english.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.prilezo.english.extra.STATE");
            intent.getIntExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
            // The state extra must be the name of a PlayerState constant, since Enum.valueOf
            // throws on a missing or unknown name.
            switch(PlayerState.valueOf(state)) {
            case Preparing:
               if(this.activity.audioService != null) {
                  this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
               }

               this.activity.updatePlayPauseButtons(true);
               this.activity.stopBlinking();
               if(this.activity.seekBar != null) {
                  this.activity.seekBar.setProgress(0);
               }

               this.activity.setCurrentTime("0:00");
               break;
            case Stopped:
               this.activity.resetSeekBar();
               this.activity.updatePlayPauseButtons(false);
               this.activity.stopBlinking();
               // The title is blanked only when it isn't already the no-track text, so that
               // placeholder survives a stop.
               if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  this.activity.setTrackTitle("");
               }
               break;
            case Playing:
               this.activity.updateSeekBar();
               this.activity.updatePlayPauseButtons(true);
               this.activity.stopBlinking();
               break;
            case Paused:
               this.activity.updatePlayPauseButtons(false);
               this.activity.startBlinking();
               break;
            default:
               break;
            }

            // Every state change redraws the list, whatever branch ran, so the rows are rebuilt
            // with the new player state.
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.prilezo.english.broadcast.POSITION_CHANGED".equals(action)) {
            if(this.activity.seekBar != null) {
               int position = intent.getIntExtra("com.prilezo.english.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(position);
               this.activity.setCurrentTime(TimeFormatter.format(position));
            }
         } else if("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT");
            // Empty or missing text shows the no-track string. Otherwise, while the service is
            // stopped and a real title is showing, the new text is replaced by an empty title,
            // matching the Stopped branch.
            if(nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = this.activity.getString(R.string.no_track);
            } else if(this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
               nowPlaying = "";
            }

            this.activity.setTrackTitle(nowPlaying);
         } else if(!"com.prilezo.english.broadcast.TRACK_CHANGED".equals(action) && "com.prilezo.english.broadcast.ERROR".equals(action)) {
            // Only ERROR with a non-null message changes the title; TRACK_CHANGED passes with no
            // change.
            String errorMessage = intent.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               this.activity.setTrackTitle(errorMessage);
            }
         }
      }

   }
}
