/*
 * Flips the indicator view between visible and invisible each time it runs, and does nothing while
 * the view is null.
 */
package com.prilezo.english;

import android.view.View;

final class ToggleVisibilityTask implements Runnable {
    final Audio58464 audio;

    ToggleVisibilityTask(Audio58464 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.indicatorView != null) {
            // The flag names the state to apply next: true shows the view and then turns false, so
            // the next run hides it.
            if (audio.indicatorVisible) {
                audio.indicatorView.setVisibility(View.VISIBLE);
            } else {
                audio.indicatorView.setVisibility(View.INVISIBLE);
            }
            audio.indicatorVisible = !audio.indicatorVisible;
        }
    }
}
