package com.prilezo.english;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one file at a time. The body goes to a
 * temporary file that is renamed when complete, so a file at TO_PATH is always whole. A response
 * whose type is in UNACCEPTABLE_MIME_TYPES (an HTML page instead of audio, say) is an error.
 * CANCEL with a FROM_URI stops that download, or keeps it from starting.
 *
 * Broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI,
 * TO_PATH and AUTOPLAY.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.prilezo.english.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.prilezo.english.FileDownloader.broadcast.";
	private static final String EXTRA = "com.prilezo.english.extra.";

	/** URIs whose download was cancelled; read on the worker thread. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/** CANCEL is handled here as it arrives: queued, it would only run after the download. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			if (intent != null) {
				// Every download queued before this CANCEL has run, so a mark left now has nothing to stop.
				cancelled.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
			}
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		if (cancelled.remove(fromUri)) {
			broadcast("CANCELLED", fromUri, toPath, autoplay, null);
			return;
		}
		File target = new File(toPath);
		File partial = new File(toPath + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
				}
				String type = connection.getContentType();
				ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException("Refused type " + type + " for " + fromUri);
				}
				broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
				target.getParentFile().mkdirs();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(partial);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						if (cancelled.remove(fromUri)) {
							out.close();
							partial.delete();
							broadcast("CANCELLED", fromUri, toPath, autoplay, null);
							return;
						}
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
					out.close();
				}
			} finally {
				connection.disconnect();
			}
			if (!partial.renameTo(target)) {
				throw new IOException("Can't move the download to " + toPath);
			}
			broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
		} catch (IOException | RuntimeException e) {
			partial.delete();
			broadcast("ERROR", fromUri, toPath, autoplay, e.getMessage());
		}
	}

	private void broadcast(String name, String fromUri, String toPath, boolean autoplay, String errorMessage) {
		Intent broadcast = new Intent(BROADCAST + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
		broadcast.putExtra(EXTRA + "TO_PATH", toPath);
		broadcast.putExtra(EXTRA + "AUTOPLAY", autoplay);
		if (errorMessage != null) {
			broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(broadcast);
	}
}
