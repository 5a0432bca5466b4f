package com.prilezo.english;

/** How a playlist is expanded. Carried through the expansion and saved with the playlist. */
enum ExpandMode {
	AUTOMATIC
}
