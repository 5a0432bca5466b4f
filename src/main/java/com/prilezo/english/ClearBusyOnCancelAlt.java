/*
 * Sets showingTrackInfo of Audio58461 back to false when the dialog it listens to is cancelled,
 * for example with the back key.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class ClearBusyOnCancelAlt implements DialogInterface.OnCancelListener {

    final Audio58461 activity;

    ClearBusyOnCancelAlt(final Audio58461 audio58461) {
        super();
        this.activity = audio58461;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
