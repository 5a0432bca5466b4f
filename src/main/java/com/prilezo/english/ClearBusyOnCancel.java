/*
 * Sets showingTrackInfo of Audio58460 back to false when the dialog it listens to is cancelled,
 * for example with the back key.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class ClearBusyOnCancel implements DialogInterface.OnCancelListener {

    final Audio58460 activity;

    ClearBusyOnCancel(final Audio58460 audio58460) {
        super();
        this.activity = audio58460;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
