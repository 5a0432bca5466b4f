/*
 * Clears the owning Audio58457's showingTrackInfo flag when the dialog this listener is set on is
 * cancelled, for example by Back.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class Audio58457CancelListener implements DialogInterface.OnCancelListener
{
    final Audio58457 audio;

    Audio58457CancelListener(Audio58457 a)
    {
        audio = a;
    }

    @Override
    public final void onCancel(DialogInterface dlg)
    {
        audio.showingTrackInfo = false;
    }
}
