package com.prilezo.english;

/** What happens at the end of a track or of the list. Stored by name under REPEAT_MODE. */
enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
