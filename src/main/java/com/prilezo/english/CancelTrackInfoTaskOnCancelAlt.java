/*
 * When a dialog is cancelled, stops the pending track-info load of Audio58461, forgets the pending
 * item and removes dialog 3.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class CancelTrackInfoTaskOnCancelAlt implements DialogInterface.OnCancelListener {

    final Audio58461 activity;

    CancelTrackInfoTaskOnCancelAlt(final Audio58461 audio58461) {
        super();
        this.activity = audio58461;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // With no load pending nothing happens, so repeated cancels have no effect.
        if(this.activity.trackInfoLoadTask != null) {
            this.activity.trackInfoLoadTask.cancel(true);
            this.activity.trackInfoLoadTask = null;
            this.activity.pendingTrackInfoItem = null;
            Audio58461 audio = this.activity;
            // removeDialog, unlike dismiss, makes the activity build dialog 3 afresh the next time
            // it is shown.
            audio.removeDialog(3);
        }
    }
}
