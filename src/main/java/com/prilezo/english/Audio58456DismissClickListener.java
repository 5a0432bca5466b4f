/*
 * Click listener that clears Audio58456's showingTrackInfo flag on any button, whatever value
 * which has.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class Audio58456DismissClickListener implements DialogInterface.OnClickListener {
    final Audio58456 owner;

    Audio58456DismissClickListener(Audio58456 activity) {
        owner = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.showingTrackInfo = false;
    }
}
