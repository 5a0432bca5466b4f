/*
 * Removes dialog 3 from Audio58464 and shows a long toast reporting that the track info could not
 * be obtained.
 */
package com.prilezo.english;

import android.widget.Toast;

final class ToastRemoteTrackInfoFailure implements Runnable {
    final Audio58464 audio;

    ToastRemoteTrackInfoFailure(Audio58464 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
