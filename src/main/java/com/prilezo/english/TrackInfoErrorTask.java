package com.prilezo.english;

/**
 * Error path that still opens dialog 2. Only the item's title and genre are filled; artist, album,
 * year and stream fields are blank.
 */
final class TrackInfoErrorTask
      implements
         Runnable {
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58451 audio;
   final AudioItem      item;

   // ===========================================================
   // Constructors
   // ===========================================================

   TrackInfoErrorTask(final Audio58451 pAudio,final AudioItem pItem) {
      this.audio = pAudio;
      this.item = pItem;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio58451.resetTrackInfo(this.audio);
      // The view is updated here before the fields are filled, while the metadata path updates it
      // after setting the flag.
      Audio58451.updateTrackInfoView(this.audio);
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoGenre = this.item.getGenre();
      Audio58451.fillTrackInfo(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Analytics.logEvent("Audio","Show Track Info","Error (AssetFileDescriptor)");
   }
}
