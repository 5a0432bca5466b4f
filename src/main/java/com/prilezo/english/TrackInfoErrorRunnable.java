/*
 * Shows the Audio58458's track-info dialog when no track info could be read, using only the item's
 * title and description. It removes the progress dialog, blanks artist, album, year and stream,
 * runs buildTrackInfo and logs the error case.
 */
package com.prilezo.english;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio58458 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio58458 a, AudioItem i)
    {
        audio = a;
        item = i;
    }

    @Override
    public final void run()
    {
        // track info progress dialog
        audio.removeDialog(3);

        audio.gatherTrackInfo();
        audio.trackListener();

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoStream = "";

        audio.trackInfoSource = item.getDescription();

        // Runs after every field is assigned, so no value from an earlier track reaches the built
        // text.
        audio.buildTrackInfo();

        audio.showingTrackInfo = true;

        // track info dialog
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
