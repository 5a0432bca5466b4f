/*
 * Moves the Audio58458's seek bar and time label to the service's current position. While the
 * service plays, it posts activity.progressUpdater again after 1000 ms, so the updates form a loop
 * that ends when playback stops.
 */
package com.prilezo.english;

final class ProgressUpdateRunnable implements Runnable
{
    final Audio58458 activity;

    ProgressUpdateRunnable(Audio58458 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        // With no service bound, nothing is updated and nothing is scheduled again.
        if (null != activity.audioService)
        {
            if (null != activity.seekBar)
            {
                final int progress = activity.audioService.getPosition();
                // A position of -1 is still written to the seek bar, but the label shows 0:00
                // instead of a formatted time.
                if (-1 != progress)
                {
                    activity.seekBar.setProgress(progress);
                    activity.setCurrentTimeText(Audio58458.getDuration(progress));
                }
                else
                {
                    activity.seekBar.setProgress(progress);
                    activity.setCurrentTimeText("0:00");
                }

                if (activity.audioService.isPlaying())
                {
                    // The next update is scheduled only while playing, so a pause or stop ends the
                    // loop.
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            }
            else
            {
                Audio58458.logMethod();
            }
        }
    }
}
