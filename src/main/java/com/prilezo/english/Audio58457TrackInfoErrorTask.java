package com.prilezo.english;

/**
 * Fallback when the metadata can't be read: dialog 2 shows only the item's title and genre.
 */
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
        Audio58457.clearTrackInfo(activity);
        // Here the dialog is reset before the fields are filled.
        Audio58457.resetTrackInfoDialog(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoGenre = item.getGenre();

        Audio58457.populateTrackInfoFields(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info",  "Error (AssetFileDescriptor)");
    }
}
