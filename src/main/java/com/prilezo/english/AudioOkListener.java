/*
 * Sets the Audio58458's showingTrackInfo flag back to false when any button of its dialog is
 * clicked, whatever the button id.
 */
package com.prilezo.english;

import android.content.DialogInterface;

final class AudioOkListener implements DialogInterface.OnClickListener
{
    final Audio58458 audio;

    AudioOkListener(Audio58458 a)
    {
        audio = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        audio.showingTrackInfo = false;
    }
}
