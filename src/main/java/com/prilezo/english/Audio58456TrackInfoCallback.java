/*
 * Metadata callback that fills Audio58456's track info fields from the AudioItem and its
 * MediaMetadata, then shows dialog 2 and logs an analytics event. It first removes dialog 3 and
 * clears the pending item, and clears the task only after the fields and showingTrackInfo are set.
 */
package com.prilezo.english;

final class Audio58456TrackInfoCallback implements MetadataCallback {
    final Audio58456 activity;
    final AudioItem item;

    Audio58456TrackInfoCallback(Audio58456 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        activity.removeDialog(3);
        Audio58456.clearTrackInfoItem(activity);

        activity.trackInfoTitle = item.getTitle();
        // Null metadata blanks artist, album and year instead of leaving old values. The shoutcast
        // field is always blanked here.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        Audio58456.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;
        Audio58456.clearTrackInfoTask(activity);
        activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
