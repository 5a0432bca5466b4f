/*
 * Clears showingTrackInfo when any button of the dialog it is attached to is pressed; the button
 * is not checked.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class InfoDialogClickListener implements DialogInterface.OnClickListener {
    final Audio58463 audio;

    InfoDialogClickListener(Audio58463 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
