/*
 * Builds the track-info texts for Audio58463 from media metadata, then removes dialog 3 and shows
 * dialog 2. Title and description come from the item; artist, album and year come from the
 * metadata, or are blank when it is null.
 */
package com.prilezo.english;

final class TrackInfoDialogCallback implements MetadataCallback {
    final Audio58463 audio;
    final AudioItem item;

    TrackInfoDialogCallback(Audio58463 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Set to zero so the dialog opens scrolled to the top instead of at an earlier saved
        // position.
        audio.trackInfoScrollY = 0;
        // The flag is set and the finished task dropped before the dialog is shown.
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
