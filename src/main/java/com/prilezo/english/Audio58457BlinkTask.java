/*
 * Runnable that alternates Audio58457's current-time view between visible and hidden, using and
 * inverting the owner's dialogDismissed flag as the phase.
 */
package com.prilezo.english;

import android.view.View;

final class Audio58457BlinkTask implements Runnable {
    final Audio58457 owner;

    Audio58457BlinkTask(Audio58457 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        if (owner.currentTimeView == null) return;
        // Toggles the time view's visibility on each run
        if (owner.dialogDismissed) {
            owner.currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
            owner.currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Because the flag is shared, any other write to dialogDismissed shifts the blink phase.
        owner.dialogDismissed = !owner.dialogDismissed;
    }
}
