package com.prilezo.english;

/**
 * The status of a live stream: the seven values of a SHOUTcast-style status page, in its order.
 * empty() is one shared instance that the callbacks compare by identity: no status could be read.
 */
final class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	static StreamInfo empty() {
		return EMPTY;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	/** Not 0 while the stream is online. */
	int getStatus() {
		return status;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	/** In kbps. */
	int getBitrate() {
		return bitrate;
	}

	String getSongTitle() {
		return songTitle;
	}
}
