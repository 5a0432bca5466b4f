/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, for instance with the
 * back key.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio58463 audio;

    InfoDialogCancelListener(Audio58463 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
