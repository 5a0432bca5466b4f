package com.prilezo.english;

/** Gets the status that a DownloadTask read for a live stream; StreamInfo.empty() when none could be. */
interface StreamInfoListener {

	void onStreamInfo(StreamInfo info);
}
