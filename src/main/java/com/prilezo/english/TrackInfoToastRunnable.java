/*
 * Closes the Audio58458's progress dialog and shows a long toast saying the track info could not
 * be fetched; it changes none of the track-info fields.
 */
package com.prilezo.english;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable
{
    final Audio58458 activity;

    TrackInfoToastRunnable(Audio58458 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        // track info progress dialog
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
