/*
 * Fallback for Audio58463 when track details cannot be read. It shows dialog 2 with only the
 * item's title and description, scrolled to the top, and records an analytics event.
 */
package com.prilezo.english;

final class ShowTrackInfoErrorTask implements Runnable {
    final Audio58463 audio;
    final AudioItem item;

    ShowTrackInfoErrorTask(Audio58463 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        // Both fields are cleared before the dialog shows, so a later cancel handled by
        // CancelInfoLoadListener2 finds no task to cancel.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
