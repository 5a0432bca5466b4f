/*
 * When a dialog is cancelled, stops the pending track-info load of Audio58460, forgets its item
 * and removes dialog 3.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class CancelTrackInfoTaskOnCancel implements DialogInterface.OnCancelListener {

    final Audio58460 activity;

    CancelTrackInfoTaskOnCancel(final Audio58460 audio58460) {
        super();
        this.activity = audio58460;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // With no load pending nothing happens, so repeated cancels have no effect.
        if(this.activity.trackInfoLoader != null) {
            this.activity.trackInfoLoader.cancel(true);
            this.activity.trackInfoLoader = null;
            this.activity.trackInfoItem = null;
            Audio58460 audio = this.activity;
            // removeDialog, unlike dismiss, makes the activity build dialog 3 afresh the next time
            // it is shown.
            audio.removeDialog(3);
        }
    }
}
