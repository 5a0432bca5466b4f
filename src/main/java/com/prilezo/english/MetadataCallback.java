package com.prilezo.english;

/** Gets the tags that a MetadataTask or RemoteTrackInfoTask read; MediaMetadata.empty() when none could be. */
interface MetadataCallback {

	void onMetadata(MediaMetadata metadata);
}
