/*
 * Metadata listener for an Audio58452 screen. It removes dialog 3 and calls resetTrackInfo, then
 * sets title, artist, album and year as the Audio58451 listener does. It stores the item's
 * description in trackInfoGenre and lets fillTrackInfo and updateTrackInfoView build the display
 * before dialog 2 opens and the event is logged.
 */
package com.prilezo.english;

final class TrackInfoMetadataListener58452
      implements
         MetadataCallback {
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58452 audio;
   final AudioItem      item;

   // ===========================================================
   // Constructors
   // ===========================================================

   TrackInfoMetadataListener58452(final Audio58452 pAudio,final AudioItem pItem) {
      this.audio = pAudio;
      this.item = pItem;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override
   public final void onMetadata(final MediaMetadata pMetadata) {
      this.audio.removeDialog(3);
      // The reset runs before any field is written, so it cannot undo the values set below.
      Audio58452.resetTrackInfo(this.audio);
      this.audio.trackInfoTitle = this.item.getTitle();
      if (pMetadata != null) {
         this.audio.trackInfoArtist = pMetadata.getArtist();
         this.audio.trackInfoAlbum = pMetadata.getAlbum();
         this.audio.trackInfoYear = pMetadata.getYear();
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoGenre = this.item.getDescription();
      // fillTrackInfo runs only after every field is assigned, and before showingTrackInfo is
      // raised and the view is redrawn.
      Audio58452.fillTrackInfo(this.audio);
      this.audio.showingTrackInfo = true;
      Audio58452.updateTrackInfoView(this.audio);
      this.audio.showDialog(2);
      Analytics.logEvent("Audio","Show Track Info","MediaMetadata");
   }
}
