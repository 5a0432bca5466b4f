/*
 * Runnable that alternates Audio58456's current-time view between visible and hidden, using the
 * owner's updateFlag as the phase.
 */
package com.prilezo.english;

import android.view.View;

final class Audio58456BlinkTask implements Runnable {
    final Audio58456 owner;

    Audio58456BlinkTask(Audio58456 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        if (owner.currentTimeView == null) return;
        // Toggles the time view's visibility on each run
        if (owner.updateFlag) {
            owner.currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
            owner.currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The flag is inverted after use, so the next run shows the opposite state. Nothing here
        // reschedules the task.
        owner.updateFlag = !owner.updateFlag;
    }
}
