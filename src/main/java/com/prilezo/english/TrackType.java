package com.prilezo.english;

/**
 * Kind of track, as the R.array.Audio584NN_track_types entries name it: a file in the set's asset
 * folder, a file on a media host, or a live stream.
 */
enum TrackType {
	ASSET, REMOTE, STREAM;

	boolean isLiveStream() {
		return this == STREAM;
	}

	boolean isLocal() {
		return this == ASSET;
	}

	/** Case-insensitive; null or an unknown name gives ASSET. */
	static TrackType parse(String name) {
		if (name != null) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
		}
		return ASSET;
	}
}
