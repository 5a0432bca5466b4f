/*
 * Builds tables from enum ordinals to small case numbers starting at 1 for PlayOrder,
 * PlaylistStatus, PlayerState and RepeatMode, so code can switch on an int. Each array is sized to
 * its enum's full values(), so constants not listed keep 0. Each assignment sits in its own try,
 * so a NoSuchFieldError for one constant leaves only that slot at 0 and the rest are still filled.
 */
package com.prilezo.english;

final class EnumSwitchMaps {
	static final int[] playOrders;
	/**
	 * Indexed by PlaylistStatus ordinal; only the three error statuses get nonzero values, e.g.
	 * ERROR_LOADING maps to 2.
	 */
	static final int[] cacheErrors;
	static final int[] playerStates;
	static final int[] repeatModes;

	static {
		playOrders = new int[PlayOrder.values().length];
		try {
			playOrders[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError err) {
		}
		try {
			playOrders[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError err) {
		}
		cacheErrors = new int[PlaylistStatus.values().length];
		try {
			cacheErrors[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError err) {
		}
		try {
			cacheErrors[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError err) {
		}
		try {
			cacheErrors[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError err) {
		}
		playerStates = new int[PlayerState.values().length];
		try {
			playerStates[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError err) {
		}
		try {
			playerStates[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError err) {
		}
		try {
			playerStates[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError err) {
		}
		try {
			playerStates[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError err) {
		}
		repeatModes = new int[RepeatMode.values().length];
		try {
			repeatModes[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError err) {
		}
		try {
			repeatModes[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError err) {
		}
		try {
			repeatModes[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError err) {
		}
	}
}
