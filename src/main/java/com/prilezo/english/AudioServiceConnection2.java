/*
 * Receives the bound AudioService, stores it on the activity and reconciles the two playlists.
 * When the service already holds the same playlist, the activity adopts the service's object and
 * its list adapter shows that object. When the service holds no playlist or an empty one, the
 * service is given the activity's playlist. On the first load it starts the first track if the
 * service is stopped, or is paused on another list. finishServiceSetup runs on every connect,
 * whichever branch was taken.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {
    final Audio58464 audio;

    AudioServiceConnection2(Audio58464 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder whose service is an AudioService; anything else
        // throws ClassCastException here.
        audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        Audio58464.syncPlaybackState();
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.showPausedState();
        }
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // A non-empty service playlist that is not the same as the activity's is left
                // untouched on both sides.
                if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                    audio.playlist = servicePlaylist;
                    audio.audioService.refresh();
                    audio.audioService.setAutoResume(Audio58464.isAutoResume());
                    PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // An empty or missing service playlist takes the activity's playlist.
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(Audio58464.isAutoResume());
            }
            // The first track waits until the playlist is settled, so it is the one of the list
            // actually shown.
            if (audio.firstLoad) {
                if (audio.audioService.isStopped() || (audio.audioService.isPaused() && !audio.playlist.isSamePlaylist(audio.audioService.getPlaylist())))
                    audio.playFirstTrack();
                audio.clearFirstLoad();
            }
        }
        audio.finishServiceSetup();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; the audioService reference stays set.
        audio.serviceBound = false;
    }
}
