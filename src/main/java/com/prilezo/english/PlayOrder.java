package com.prilezo.english;

/** Order in which a playlist plays its tracks. Stored by name under PLAYLIST_MODE. */
enum PlayOrder {
	SEQUENTIAL, SHUFFLE
}
