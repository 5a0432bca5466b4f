/*
 * Connects the Audio58458 to its playback service and reconciles the activity's playlist with the
 * one the service holds. On connect it stores the service, marks it bound and reports a paused
 * state. If the service already holds a matching playlist, the activity adopts it; if the service
 * holds no playlist, it is given the activity's. Auto-play may then start, and the volume stream
 * is set. Disconnect only clears the bound flag.
 */
package com.prilezo.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection
{
    final Audio58458 audio;

    PlaybackServiceConnection(Audio58458 a)
    {
        super();
        audio = a;
    }

    @Override
    public final void onServiceConnected(ComponentName classname, IBinder service)
    {
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();

        audio.audioServiceBound = true;

        audio.onConnected();

        Audio58458.logMethod();
        if (audio.audioService.getState() == PlayerState.Paused)
        {
            audio.onPlaybackPaused();
        }

        if (null != audio.playlist && null != audio.audioService)
        {
            final Playlist living = audio.audioService.getPlaylist();

            if (null != living && living.size() != 0)
            {
                // A non-empty service playlist that differs from the activity's is left alone, and
                // neither side's playlist is replaced.
                if (audio.playlist.isSamePlaylist(living))
                {
                    // Adopting the service's instance puts the activity, the adapter and playback
                    // on one shared playlist object.
                    audio.playlist = living;

                    audio.audioService.refresh();
                    audio.audioService.setAutoResume(Audio58458.isAutoResume());

                    final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();

                    if (null != adapter)
                    {
                        adapter.setPlaylist(living);
                    }
                }
            }
            else
            {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(Audio58458.isAutoResume());
            }

            if (audio.autoPlay)
            {
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; a pause on this same playlist is kept. The request is cleared either
                // way, so it acts at most once.
                if (audio.audioService.isStopped() || (audio.audioService.isPaused() && !audio.playlist.isSamePlaylist(audio.audioService.getPlaylist())))
                {
                    audio.startAutoPlay();
                }
                audio.clearAutoPlay();
            }
        }

        audio.setVolumeControlStream();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        audio.audioServiceBound = false;
    }
}
