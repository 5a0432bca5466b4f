/*
 * Sets showingTrackInfo of Audio58461 back to false when any button of its dialog is clicked; the
 * button index is ignored.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class ClearBusyOnClickAlt implements DialogInterface.OnClickListener {

    final Audio58461 activity;

    ClearBusyOnClickAlt(final Audio58461 audio58461) {
        super();
        this.activity = audio58461;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.activity.showingTrackInfo = false;
    }
}
