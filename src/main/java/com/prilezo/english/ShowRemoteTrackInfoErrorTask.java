/*
 * Fallback for when track details cannot be read. It removes dialog 3, resets and refreshes the
 * lookup state, then shows dialog 2 with only the item's title and description and the other
 * fields blank. It also records an analytics event marking the error path.
 */
package com.prilezo.english;

final class ShowRemoteTrackInfoErrorTask implements Runnable {
    final Audio58464 audio;
    final AudioItem item;

    ShowRemoteTrackInfoErrorTask(Audio58464 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.refreshTrackInfoDialog();
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoGenre = item.getDescription();
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
