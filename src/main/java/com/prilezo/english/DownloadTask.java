package com.prilezo.english;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its host's status page, /7.html, in the background.
 * The page's body holds seven comma-separated values: current listeners, status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title. Any failure gives StreamInfo.empty().
 * The listener hears of it unless the task was cancelled.
 */
final class DownloadTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask {

	private StreamInfoListener listener;

	DownloadTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... streamUrls) {
		try {
			URL stream = new URL(streamUrls[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Such a host sends the stream itself, not the page, to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0; ) {
					page.write(buffer, 0, n);
				}
				in.close();
				String[] values = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
				return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
						Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
						Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return StreamInfo.empty();
		}
	}

	@Override
	protected void onCancelled() {
		listener = null;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (!isCancelled() && listener != null) {
			listener.onStreamInfo(info);
		}
	}
}
