/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.prilezo.english;

import android.widget.Toast;

final class Audio58456MissingItemTask implements Runnable {
    final Audio58456 owner;

    Audio58456MissingItemTask(Audio58456 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
