/*
 * Holds four int tables, each indexed by an enum constant's ordinal and giving the case number
 * that a switch in the activity code uses. The table named ShuffleMode is sized and filled from
 * PlayOrder, ErrorType from PlaylistStatus, PlaybackState from PlayerState and RepeatMode from
 * RepeatMode, as written. The tables are filled once, when the class is first used.
 */
package com.prilezo.english;

/**
 * Ordinal lookup tables for switches over the player enums in Audio58463.
 */
final class EnumSwitchMaps3 {
    /**
     * Entries left unset stay 0, a value that no case number here uses.
     */
    static final int[] $SwitchMap$com$prilezo$english$ShuffleMode = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$prilezo$english$ErrorType;
    static final int[] $SwitchMap$com$prilezo$english$PlaybackState;
    static final int[] $SwitchMap$com$prilezo$english$RepeatMode;

    static {
        // Each store is wrapped on its own, so a constant missing from the enum at run time, which
        // throws NoSuchFieldError, skips only its own entry.
        try {
            $SwitchMap$com$prilezo$english$ShuffleMode[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$ShuffleMode[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Each later table is sized from its enum's values() before it is filled, giving one slot
        // per constant.
        $SwitchMap$com$prilezo$english$ErrorType = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$prilezo$english$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prilezo$english$PlaybackState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$prilezo$english$PlaybackState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$PlaybackState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$PlaybackState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$PlaybackState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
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
