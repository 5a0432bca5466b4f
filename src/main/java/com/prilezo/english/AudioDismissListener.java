/*
 * Sets the Audio58458's showingTrackInfo flag back to false when the dialog this listener is set
 * on is cancelled.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class AudioDismissListener implements DialogInterface.OnCancelListener
{
    final Audio58458 audio;

    AudioDismissListener(Audio58458 a)
    {
        audio = a;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        audio.showingTrackInfo = false;
    }
}
