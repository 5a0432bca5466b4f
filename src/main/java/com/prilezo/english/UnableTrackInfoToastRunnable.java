/*
 * Closes dialog 3 of Audio58460 and shows the unable_to_get_track_info message as a long toast,
 * without opening the info dialog.
 */
package com.prilezo.english;

import android.widget.Toast;

final class UnableTrackInfoToastRunnable implements Runnable {

    final Audio58460 activity;

    UnableTrackInfoToastRunnable(final Audio58460 audio58460) {
        super();
        this.activity = audio58460;
    }

    @Override
    public final void run() {
        Audio58460 audio = this.activity;
        audio.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
