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
        Audio58457.syncPlaybackUi();

        if (owner.audioService.getPlayerState() == PlayerState.Paused) {
            Audio58457.restorePausedState(owner);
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
                owner.audioService.refreshQueue();
                owner.audioService.selectTrack(Audio58457.currentTrackIndex());
            }
            else if (owner.playlist.merge(service_playlist)) {
                // When merge returns true, the service's playlist becomes ours and the adapter is
                // repointed to match.
                owner.playlist = service_playlist;
                owner.audioService.refreshQueue();
                owner.audioService.selectTrack(Audio58457.currentTrackIndex());
                Audio58457.currentTrackIndex();
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null) adapter.setPlaylist(service_playlist);
            }
            Audio58457.currentTrackIndex();

            // resumeFirstLoad must run before finishFirstLoad.
            if (owner.needsInitialSync) { Audio58457.resumeFirstLoad(owner); Audio58457.finishFirstLoad(owner); }
        }
        Audio58457.refreshControls(owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        owner.serviceConnected = false;
    }
}
