/*
 * Decides whether an activity's action bar home button acts as Up. It is true when parentMode is
 * anything but "none"; otherwise it is true only if MenuHelper finds a home-up view.
 */
package com.prilezo.english;

import android.app.Activity;

public final class ActionBarHomeUpHelper {
    private boolean useHomeAsUp;
    private boolean resolved;

    // The answer is computed once and cached for later calls
    public final boolean shouldUseHomeAsUp(Activity activity, String parentMode) {
        if (!resolved) {
            String context = "shouldUseHomeAsUp called from " + activity;
            boolean deterministic = !"none".equals(parentMode);
            // The MenuHelper lookup runs only for "none". A null parentMode counts as not "none",
            // so it yields true.
            useHomeAsUp = deterministic || MenuHelper.getHomeUpView(activity) != null;
            resolved = true;
        }
        return useHomeAsUp;
    }
}
