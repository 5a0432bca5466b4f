/*
 * Sets showingTrackInfo of Audio58460 back to false when any button of its dialog is clicked; the
 * button index is ignored.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class ClearBusyOnClick implements DialogInterface.OnClickListener {

    final Audio58460 activity;

    ClearBusyOnClick(final Audio58460 audio58460) {
        super();
        this.activity = audio58460;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.activity.showingTrackInfo = false;
    }
}
