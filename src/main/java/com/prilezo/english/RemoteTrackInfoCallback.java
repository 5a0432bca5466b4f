/*
 * Fills the track-info texts for one item from media metadata and shows dialog 2, after removing
 * dialog 3 and resetting the lookup state. The title and genre text come from the item; artist,
 * album and year come from the metadata.
 */
package com.prilezo.english;

final class RemoteTrackInfoCallback implements MetadataCallback {
    final Audio58464 audio;
    final AudioItem item;

    RemoteTrackInfoCallback(Audio58464 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.getTitle();
        // Null metadata blanks artist, album and year, but the dialog is still shown.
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
        audio.trackInfoGenre = item.getDescription();
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
