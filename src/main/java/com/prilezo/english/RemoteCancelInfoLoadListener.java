/*
 * When the dialog it listens to is cancelled with an info task pending, it cancels the task,
 * refreshes and resets the track-info state and removes dialog 3. Otherwise it does nothing.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class RemoteCancelInfoLoadListener implements DialogInterface.OnCancelListener {
    final Audio58464 audio;

    RemoteCancelInfoLoadListener(Audio58464 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            audio.refreshTrackInfoDialog();
            audio.resetTrackInfoState();
            audio.removeDialog(3);
        }
    }
}
