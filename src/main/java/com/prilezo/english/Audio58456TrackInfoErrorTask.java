/*
 * Fallback track info path. It removes dialog 3, clears the pending item and task, and fills the
 * fields from the AudioItem alone, blanking artist, album, year and shoutcast. It then shows
 * dialog 2 and logs an error event.
 */
package com.prilezo.english;

final class Audio58456TrackInfoErrorTask implements Runnable {
    final Audio58456 activity;
    final AudioItem item;

    Audio58456TrackInfoErrorTask(Audio58456 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio58456.clearTrackInfoItem(activity);
        Audio58456.clearTrackInfoTask(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        Audio58456.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info",  "Error (AssetFileDescriptor)");
    }
}
