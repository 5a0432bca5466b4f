/*
 * Copies one playlist track into the shared media store and makes the new entry the device default
 * for one sound type. onHandleIntent reads the three extras, asks open for a byte stream, hands
 * that stream to copyToMediaStore, and passes the returned content Uri to RingtoneManager.
 * Whatever happens, exactly one broadcast follows, and its action is PREFIX plus the result word.
 * The service keeps no state between intents.
 */
package com.prilezo.english;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track (AUDIO_ITEM, in the playlist folder AUDIO_FOLDER) is copied from
 * its asset, its downloaded copy or its URL into the shared Ringtones, Notifications or Alarms
 * collection of the media store. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extra names and broadcast actions are this prefix plus a suffix, so senders and receivers
	 * must use the full strings, as PlaybackTest does.
	 */
	private static final String PREFIX = "com.prilezo.english.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra falls back to the ringtone type, which also picks the Ringtones
		// folder below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			// open runs first, so a missing asset throws before any media store row is made.
			// PlaybackTest's missing.wav case relies on this.
			Uri uri = copyToMediaStore(item, open(item, folder), type);
			// This is reached only when the copy finished, so a failure anywhere above leaves the
			// previous default unchanged.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught as well, so a null item from a missing extra also ends in
			// ERROR instead of ending the worker.
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + result);
		// Intent filter matching needs every category of the intent, so a receiver's filter has to
		// list CATEGORY_DEFAULT to get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		String uri = item.getUri();
		if (item.isAsset()) {
			return getAssets().open(folder + "/" + uri);
		}
		AudioCacheMap paths = AudioCacheMap.EMPTY;
		File cached = new File(paths.getCacheDirPath(), paths.getFileName(uri));
		// The downloaded copy is preferred. Without one, the uri is opened as a URL, and a uri
		// that isn't a URL throws MalformedURLException, which is an IOException.
		return cached.exists() ? new FileInputStream(cached) : new URL(uri).openStream();
	}

	private Uri copyToMediaStore(AudioItem item, InputStream in, int type) throws IOException {
		String name = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
		String mimeType = URLConnection.guessContentTypeFromName(name);
		// ALARM goes to Alarms and NOTIFICATION to Notifications; any other value, including
		// TYPE_RINGTONE, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/*" : mimeType);
		// Each flag is true only for its own type, so for the three types exactly one flag is set.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		OutputStream out;
		Uri uri;
		try {
			// From Android Q on, RELATIVE_PATH places the file and the resolver supplies the
			// stream. Before Q, the file is written directly and the DATA column points the row at
			// it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = resolver.openOutputStream(uri);
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// mkdirs makes the public folder when it is absent, which FileOutputStream would
				// otherwise fail on.
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
			}
			try {
				byte[] buffer = new byte[8192];
				// The loop copies in 8 KiB chunks and stops when read returns -1 at end of stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The output is closed before the input, and it is closed even when a read or
				// write fails.
				out.close();
			}
		} finally {
			// The outer finally closes the stream from open even when inserting the row or opening
			// the output throws.
			in.close();
		}
		return uri;
	}
}
