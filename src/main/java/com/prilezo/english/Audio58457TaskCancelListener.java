/*
 * When the dialog it listens to is cancelled, cancels the Audio58457's running track-info task and
 * clears the task, its pending item and dialog 3.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class Audio58457TaskCancelListener implements DialogInterface.OnCancelListener
{
    final Audio58457 audio;

    Audio58457TaskCancelListener(Audio58457 a)
    {
        audio = a;
    }

    @Override
    public final void onCancel(DialogInterface dlg)
    {
        // With no task set, the cancel changes no field and leaves dialog 3 as it is.
        if (null != audio.trackInfoTask)
        {
            audio.trackInfoTask.cancel(true);
            // Both fields are nulled, so no task or pending item stays recorded after the dialog
            // closes.
            audio.trackInfoTask = null;
            audio.pendingTrackInfoItem = null;
            // track info progress dialog
            audio.removeDialog(3);
        }
    }
}
