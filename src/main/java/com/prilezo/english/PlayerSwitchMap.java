/*
 * Fills four int tables, each indexed by an enum constant's ordinal() and holding a case number
 * counted from 1. A switch can then branch on a fixed number even if the enum's constants are
 * reordered. rf covers PlayOrder, rl three PlaylistStatus values, ml four PlayerState values and
 * rg RepeatMode; any constant not listed keeps 0. All four are filled once, in the static
 * initializer, when the class is first used.
 */
package com.prilezo.english;

// Ordinal lookup tables used by switch statements over the player enums.
final class PlayerSwitchMap {
    /**
     * Sized from values() so every ordinal has a slot; for example, SHUFFLE maps to 2 wherever it
     * sits in PlayOrder.
     */
    static final int[] $SwitchMap$com$prilezo$english$rf = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$prilezo$english$rl;
    static final int[] $SwitchMap$com$prilezo$english$ml;
    static final int[] $SwitchMap$com$prilezo$english$rg;

    static {
        // Each try catches NoSuchFieldError, so a constant missing from the enum at run time
        // leaves its slot at 0 instead of failing class initialization.
        try {
            $SwitchMap$com$prilezo$english$rf[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$prilezo$english$rf[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        // Only ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING get numbers 1 to 3; any other
        // status reads 0, which matches no case number.
        $SwitchMap$com$prilezo$english$rl = new int[PlaylistStatus.values().length];

        try {
            $SwitchMap$com$prilezo$english$rl[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$prilezo$english$rl[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$prilezo$english$rl[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        // Preparing, Stopped, Playing and Paused map to 1 through 4 in that order.
        $SwitchMap$com$prilezo$english$ml = new int[PlayerState.values().length];

        try {
            $SwitchMap$com$prilezo$english$ml[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$prilezo$english$ml[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$prilezo$english$ml[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$prilezo$english$ml[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
        $SwitchMap$com$prilezo$english$rg = new int[RepeatMode.values().length];

        try {
            $SwitchMap$com$prilezo$english$rg[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$prilezo$english$rg[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$prilezo$english$rg[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
