/*
 * Handles stream info for an Audio58452 screen. It closes dialog 3, resets the track-info fields,
 * then builds the title and a multi-line status block from the StreamInfo, or uses only the item's
 * title when no info arrived. After setting the remaining fields it fills and refreshes the
 * track-info view, opens dialog 2 and logs an analytics event.
 */
package com.prilezo.english;

final class StreamInfoResultListener
      implements
         StreamInfoListener {
   // ===========================================================
   // Fields
   // ===========================================================

   final Audio58452 audio;
   final AudioItem      item;

   // ===========================================================
   // Constructors
   // ===========================================================

   StreamInfoResultListener(final Audio58452 pAudio,final AudioItem pItem) {
      this.audio = pAudio;
      this.item = pItem;
   }

   // ===========================================================
   // Methods for/from SuperClass/Interfaces
   // ===========================================================

   @Override
   public final void onStreamInfo(final StreamInfo pInfo) {
      this.audio.removeDialog(3);
      Audio58452.resetTrackInfo(this.audio);
      // Both null and the StreamInfo.empty() instance count as no info; the second test compares
      // references.
      if (( pInfo != null )&&( pInfo != StreamInfo.empty() )) {
         final String nl = System.getProperty("line.separator");
         // Example: item title "Radio" with song title "Tune" becomes "Radio", two line
         // separators, then "Tune"; an empty song title leaves just "Radio".
         if (pInfo.getSongTitle().length() > 0) {
            this.audio.trackInfoTitle = this.item.getTitle() + nl + nl
                  + pInfo.getSongTitle();
         } else {
            this.audio.trackInfoTitle = this.item.getTitle();
         }
         // Five lines joined by the system line separator: online when status is nonzero and
         // offline otherwise, current and unique listeners, peak, maximum and bitrate, each
         // formatted through a string resource.
         this.audio.trackInfoShoutcast = this.audio
               .getString(
                     (pInfo.getStatus() != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
               + this.audio.getString(R.string.metadata_current_listeners, pInfo.getCurrentListeners(), pInfo.getUniqueListeners()) + nl
               + this.audio.getString(R.string.metadata_peak_listeners, pInfo.getPeakListeners()) + nl
               + this.audio.getString(R.string.metadata_max_listeners, pInfo.getMaxListeners()) + nl
               + this.audio.getString(R.string.metadata_bitrate, pInfo.getBitrate());
      } else {
         this.audio.trackInfoTitle = this.item.getTitle();
         this.audio.trackInfoShoutcast = "";
      }
      // The stream offers no artist, album or year, so these are blanked on both paths, and the
      // item's description is stored as trackInfoGenre.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoGenre = this.item.getDescription();
      Audio58452.fillTrackInfo(this.audio);
      this.audio.showingTrackInfo = true;
      Audio58452.updateTrackInfoView(this.audio);
      this.audio.showDialog(2);
      Analytics.logEvent("Audio","Show Track Info","7.html");
   }
}
