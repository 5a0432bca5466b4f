/*
 * Cancel listener that clears Audio58456's showingTrackInfo flag, so a cancelled dialog counts as
 * closed.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class Audio58456DismissCancelListener implements DialogInterface.OnCancelListener {
    final Audio58456 owner;

    Audio58456DismissCancelListener(Audio58456 activity) {
        owner = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        owner.showingTrackInfo = false;
    }
}
