/*
 * Callback that turns an item's metadata into the Audio58461 track info dialog. It closes dialog
 * 3, takes the title and description from the item, and copies artist, album and year from the
 * metadata, or blanks them when it is null. It then clears the pending load, opens dialog 2 and
 * logs an analytics event.
 */
package com.prilezo.english;

final class MetadataTrackInfoListener implements MetadataCallback {

    final Audio58461 activity;
    final AudioItem item;

    MetadataTrackInfoListener(final Audio58461 audio58461, final AudioItem audioItem) {
        super();
        this.activity = audio58461;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        Audio58461 audio = this.activity;
        audio.removeDialog(3);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, just with empty artist, album and year.
        if(metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Metadata results never carry stream details, so that block is always emptied here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // Reset to 0 so ScrollViewToPositionRunnableAlt scrolls the new dialog to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoLoadTask = null;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
