/*
 * Makes the Audio58461 current time view blink by flipping it between visible and invisible, using
 * the activity's autoPlayPending flag as the phase.
 */
package com.prilezo.english;

import android.view.View;

final class BlinkRunnable4 implements Runnable {

    final Audio58461 activity;

    BlinkRunnable4(final Audio58461 audio58461) {
        super();
        this.activity = audio58461;
    }

    // Toggles the visibility of the current time view on each run.
    @Override
    public final void run() {
        boolean next = false;
        if(this.activity.currentTimeView != null) {
            if(this.activity.autoPlayPending) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // The view shows on true and hides on false, and the flag is then inverted; when there
            // is no view, the flag stays unchanged.
            if(!this.activity.autoPlayPending) {
                next = true;
            }

            this.activity.autoPlayPending = next;
        }

    }
}
