package com.prilezo.english;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an AudioCacheMap from the private file FILENAME and broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR for a file that can't be read. A missing file loads as an empty map, so
 * that the service's first save creates the file.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent broadcast = new Intent("com.prilezo.english.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap cache = new AudioCacheMap();
		Parcel parcel = Parcel.obtain();
		try {
			InputStream in = openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
		} catch (FileNotFoundException e) {
			// No file yet: the empty map stands.
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			broadcast.setAction("com.prilezo.english.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(broadcast);
	}
}
