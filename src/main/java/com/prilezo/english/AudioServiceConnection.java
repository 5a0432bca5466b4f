/*
 * Binds an Audio58461 activity to the audio service once it connects, and reconciles the two
 * playlists. On connect it stores the service, marks the activity bound, refreshes the UI and
 * starts blinking if the player is paused. Then, if the activity has a playlist, it either adopts
 * the service's matching playlist or hands its own to the service. On the first load it starts
 * track 0 unless something relevant is already playing. It always ends by updating the mode
 * indicators. Disconnect only clears the bound flag and leaves audioService set.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {

    final Audio58461 activity;

    AudioServiceConnection(final Audio58461 audio58461) {
        super();
        this.activity = audio58461;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // The binder must be a ServiceBinder wrapping an AudioService; any other binder makes
        // these casts throw.
        this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.activity.bound = true;
        this.activity.refreshPlaybackUi();
        if(this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.startBlinking();
        }

        if(this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // An absent or empty service playlist counts as none, so the else branch pushes the
            // activity's playlist to the service.
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
                // When the playlists differ nothing is replaced here, though the first-load check
                // below may still start the activity's playlist.
                if(this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                    // The service's instance replaces the activity's own, so the activity, the
                    // service and the adapter all share one playlist object.
                    this.activity.playlist = servicePlaylist;
                    this.activity.audioService.refresh();
                    AudioService service = this.activity.audioService;
                    service.setAutoResume(Audio58461.startPlayerOnOpen);
                    PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                AudioService service = this.activity.audioService;
                service.setAutoResume(Audio58461.startPlayerOnOpen);
            }

            if(this.activity.firstLoad) {
                // Track 0 starts when the service is stopped, or is paused on a different
                // playlist; a service that is already playing keeps its track.
                if(this.activity.audioService.isStopped() || (this.activity.audioService.isPaused() && !this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist()))) {
                    this.activity.playTrack(0);
                }
                // Cleared here so that a later reconnect does not repeat the automatic start.
                this.activity.firstLoad = false;
            }
        }

        this.activity.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.activity.bound = false;
    }
}
