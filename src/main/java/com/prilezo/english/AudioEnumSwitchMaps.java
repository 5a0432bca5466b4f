/*
 * Builds the same four ordinal-to-case tables as Audio58452EnumSwitchMaps, with the same
 * numbering, for the enums PlayOrder, PlaylistStatus, PlayerState and RepeatMode. Each array gets
 * the length of its enum's values() and is filled once in the static initializer. A switch reads
 * table[constant.ordinal()] and branches on a number from 1 upward, while unlisted constants read
 * 0.
 */
package com.prilezo.english;

// Ordinal lookup tables for switches over the audio enums.
final class AudioEnumSwitchMaps {
   // ===========================================================
   // Fields
   // ===========================================================

   static final int[] $SwitchMap$com$prilezo$english$PlayOrder = new int[PlayOrder.values().length];
   /**
    * Despite its name, this table is indexed by PlaylistStatus ordinals.
    */
   static final int[] $SwitchMap$com$prilezo$english$PlaylistError;
   /**
    * Indexed by PlayerState ordinals. For example, Paused maps to 4 wherever Paused sits in
    * declaration order.
    */
   static final int[] $SwitchMap$com$prilezo$english$AudioState;
   static final int[] $SwitchMap$com$prilezo$english$RepeatMode;

   static {
      // A NoSuchFieldError from a constant that is absent at run time is swallowed. That slot
      // stays 0, so a switch using this table falls to its default branch for that value.
      try {
         $SwitchMap$com$prilezo$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prilezo$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$prilezo$english$PlaylistError = new int[PlaylistStatus.values().length];
      try {
         $SwitchMap$com$prilezo$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prilezo$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prilezo$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$com$prilezo$english$AudioState = new int[PlayerState.values().length];
      try {
         $SwitchMap$com$prilezo$english$AudioState[PlayerState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prilezo$english$AudioState[PlayerState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prilezo$english$AudioState[PlayerState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prilezo$english$AudioState[PlayerState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      // Every array is allocated before its own stores run. The length comes from values(), so an
      // ordinal of any existing constant is always in range.
      $SwitchMap$com$prilezo$english$RepeatMode = new int[RepeatMode.values().length];
      try {
         $SwitchMap$com$prilezo$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prilezo$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prilezo$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
   }
}
