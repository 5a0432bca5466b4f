/*
 * When its dialog is cancelled, cancels the Audio58458's running track-info task, calls
 * trackListener and gatherTrackInfo, and then removes dialog 3.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class AudioTaskCancelListenerB implements DialogInterface.OnCancelListener
{
    final Audio58458 audio;

    AudioTaskCancelListenerB(Audio58458 a)
    {
        audio = a;
    }

    @Override
    public final void onCancel(DialogInterface dlg)
    {
        // With no task set, the cancel calls nothing and leaves dialog 3 as it is.
        if (null != audio.trackInfoTask)
        {
            audio.trackInfoTask.cancel(true);
            audio.trackListener();
            audio.gatherTrackInfo();
            // track info progress dialog
            audio.removeDialog(3);
        }
    }
}
