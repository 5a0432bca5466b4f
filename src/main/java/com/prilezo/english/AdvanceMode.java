package com.prilezo.english;

/**
 * Why a playlist moves to the next track: the user asked (MANUAL), or a track ended (AUTOMATIC).
 * Only an automatic move repeats a track under RepeatMode.ONE_TRACK.
 */
enum AdvanceMode {
	MANUAL, AUTOMATIC
}
