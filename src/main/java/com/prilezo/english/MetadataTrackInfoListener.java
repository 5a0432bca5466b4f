package com.prilezo.english;

/**
 * Fills the track info fields from loaded metadata, then closes dialog 3 and opens dialog 2.
 */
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
        Audio58461.access$4400(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        if(metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoSubtitle = this.item.getSubtitle();
        Audio58461.access$4800(this.activity);
        // Set before showDialog; ClearBusyOnCancelAlt and ClearBusyOnClickAlt clear it again.
        this.activity.showingTrackInfo = true;
        Audio58461.access$5100(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
