/*
 * On dialog cancel, stops any running track info task, clears the owner's task and pending item,
 * and removes dialog 3.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class Audio58456MetadataCancelListener implements DialogInterface.OnCancelListener {
    final Audio58456 owner;

    Audio58456MetadataCancelListener(Audio58456 activity) {
        owner = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (owner.trackInfoTask != null) {
            // cancel(true) lets the running task be interrupted.
            owner.trackInfoTask.cancel(true);
            Audio58456.clearTrackInfoTask(owner);
            Audio58456.clearTrackInfoItem(owner);
            owner.removeDialog(3);
        }
    }
}
