/*
 * Fallback track info path for Audio58457. It removes dialog 3, clears the pending item and task,
 * fills the fields from the AudioItem with blank artist, album, year and shoutcast, resets the
 * scroll, shows dialog 2 and logs an error event.
 */
package com.prilezo.english;

final class Audio58457TrackInfoErrorTask implements Runnable {
    final Audio58457 activity;
    final AudioItem item;

    Audio58457TrackInfoErrorTask(Audio58457 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTask = null;

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info",  "Error (AssetFileDescriptor)");
    }
}
