/*
 * Fills the Audio58458's track-info fields from a MediaMetadata result for one AudioItem, then
 * shows the track-info dialog. The title and source always come from the item. Artist, album and
 * year come from the metadata, or are blanked when it is null. The stream field is always cleared.
 * buildTrackInfo runs after every field is set, so it reads this call's values.
 */
package com.prilezo.english;

final class MediaMetadataCallback implements MetadataCallback
{
    final Audio58458 audio;
    final AudioItem item;

    MediaMetadataCallback(Audio58458 a, AudioItem i)
    {
        audio = a;
        item = i;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata)
    {
        // track info progress dialog
        audio.removeDialog(3);
        audio.gatherTrackInfo();

        audio.trackInfoTitle = item.getTitle();

        if (null != metadata)
        {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoStream = "";

        audio.trackInfoSource = item.getDescription();

        audio.buildTrackInfo();

        audio.showingTrackInfo = true;

        audio.trackListener();

        // track info dialog
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
