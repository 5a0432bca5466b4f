package com.prilezo.english;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL in the background, like MetadataTask does for an
 * asset, and reports them to the callback unless the task was cancelled.
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, MediaMetadata> implements TrackInfoTask {

	private MetadataCallback callback;

	RemoteTrackInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected MediaMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new MediaMetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
					.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).build();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return MediaMetadata.empty();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onCancelled() {
		callback = null;
	}

	@Override
	protected void onPostExecute(MediaMetadata metadata) {
		if (!isCancelled() && callback != null) {
			callback.onMetadata(metadata);
		}
	}
}
