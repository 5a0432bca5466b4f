package com.prilezo.english;

/**
 * Ordinal lookup tables for switches over the player enums in Audio58464.
 */
final class EnumSwitchMapsAlt {
    /**
     * Each table maps an enum constant's ordinal to a case number starting at 1; any ordinal not
     * listed stays 0, which matches no case. The arrays are sized from values() so every ordinal
     * is in range.
     */
    static final int[] $SwitchMap$com$prilezo$english$ShuffleMode = new int[ShuffleMode.values().length];
    static final int[] $SwitchMap$com$prilezo$english$ErrorType;
    static final int[] $SwitchMap$com$prilezo$english$PlaybackState;
    static final int[] $SwitchMap$com$prilezo$english$RepeatMode;

    static {
        // Each entry sits in its own try so a constant that no longer exists at run time only
        // leaves its slot at 0 instead of failing class initialisation.
        try {
            $SwitchMap$com$prilezo$english$ShuffleMode[ShuffleMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$ShuffleMode[ShuffleMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prilezo$english$ErrorType = new int[ErrorType.values().length];
        try {
            $SwitchMap$com$prilezo$english$ErrorType[ErrorType.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$ErrorType[ErrorType.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$ErrorType[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prilezo$english$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$prilezo$english$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prilezo$english$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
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
