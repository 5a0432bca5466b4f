/*
 * Clears showingTrackInfo on any button press in the dialog it is attached to, whichever button it
 * was.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class RemoteInfoDialogClickListener implements DialogInterface.OnClickListener {
    final Audio58464 audio;

    RemoteInfoDialogClickListener(Audio58464 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
