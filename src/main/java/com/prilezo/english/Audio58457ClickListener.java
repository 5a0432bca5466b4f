/*
 * Clears the Audio58457's showingTrackInfo flag when any button of the dialog it is attached to is
 * clicked; the button id is ignored.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class Audio58457ClickListener implements DialogInterface.OnClickListener
{
    final Audio58457 audio;

    Audio58457ClickListener(Audio58457 a)
    {
        audio = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        audio.showingTrackInfo = false;
    }
}
