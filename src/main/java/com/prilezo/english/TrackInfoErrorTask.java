/*
 * Shows track info for an Audio58451 screen built from the item alone. It closes dialog 3 and
 * drops the pending item and fetch task. The title and description come from the item, while
 * artist, album, year and stream text are blank. The scroll goes back to the top, dialog 2 opens
 * and the error case is logged.
 */
package com.prilezo.english;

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
      this.audio.trackInfoItem = null;
      this.audio.fetchTask = null;
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.getDescription();
      // Reset to 0 so ScrollToPositionTask, which reads this field, starts the new info at the
      // top.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Analytics.logEvent("Audio","Show Track Info","Error (AssetFileDescriptor)");
   }
}
