/*
 * Closes dialog 3 of Audio58461, ends the pending track-info load and opens dialog 2 with only the
 * item's title and description, leaving artist, album, year and the stream block empty, then logs
 * an analytics event.
 */
package com.prilezo.english;

final class ErrorTrackInfoRunnable implements Runnable {

    final Audio58461 activity;
    final AudioItem item;

    ErrorTrackInfoRunnable(final Audio58461 audio58461, final AudioItem audioItem) {
        super();
        this.activity = audio58461;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        Audio58461 audio = this.activity;
        audio.removeDialog(3);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoLoadTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // Reset to 0 so ScrollViewToPositionRunnableAlt, which reads this value, starts the new
        // dialog at the top.
        this.activity.trackInfoScrollY = 0;
        // ClearBusyOnClickAlt and ClearBusyOnCancelAlt are the listeners that set this flag back
        // to false.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
