package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and reconciles the activity's playlist with the one
 * the service holds.
 */
final class Audio58457ServiceConnection implements ServiceConnection {
    final Audio58457 owner;

    Audio58457ServiceConnection(Audio58457 activity) {
        owner = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder svc) {
        owner.audioService = (AudioService) ((ServiceBinder) svc).getService();
        owner.serviceConnected = true;
        owner.updateSeekBar();

        if (owner.audioService.getState() == PlayerState.Paused) {
            if (owner.progressTicker != null) owner.progressTicker.start();
        }

        // Runs only when the activity already has a playlist. Otherwise the service playlist is
        // left untouched.
        if (owner.playlist != null && owner.audioService != null) {
            // Hand our playlist to the service, or adopt the one it already holds
            Playlist service_playlist = owner.audioService.getPlaylist();
            // If the service has no playlist or an empty one, ours replaces it, the queue is
            // rebuilt and the current track is selected.
            if (service_playlist == null || service_playlist.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.refresh();
                owner.audioService.setAutoResume(Audio58457.firstRun);
            }
            else if (owner.playlist.isSamePlaylist(service_playlist)) {
                // When both hold the same list, the service's playlist becomes ours and the adapter is
                // repointed to match.
                owner.playlist = service_playlist;
                owner.audioService.refresh();
                owner.audioService.setAutoResume(Audio58457.firstRun);
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null) adapter.setPlaylist(service_playlist);
            }

            // On a fresh start the first track may play; the flag is then cleared so this runs once.
            if (owner.needsInitialSync) {
                if (owner.audioService.isStopped() || (owner.audioService.isPaused() && !owner.playlist.isSamePlaylist(owner.audioService.getPlaylist()))) owner.playTrack(0);
                owner.needsInitialSync = false;
            }
        }
        owner.updateShuffleIndicator(owner.getPlaylistMode()); owner.updateRepeatIndicator(owner.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        owner.serviceConnected = false;
    }
}
