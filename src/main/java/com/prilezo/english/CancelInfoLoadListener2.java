/*
 * When the dialog it listens to is cancelled with a track-info task pending, it cancels the task,
 * clears the task and item, and removes dialog 3 so it is rebuilt next time. Otherwise it does
 * nothing.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class CancelInfoLoadListener2 implements DialogInterface.OnCancelListener {
    final Audio58463 audio;

    CancelInfoLoadListener2(Audio58463 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.trackInfoTask = null;
            audio.trackInfoItem = null;
            audio.removeDialog(3);
        }
    }
}
