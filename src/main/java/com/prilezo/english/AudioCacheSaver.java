/*
 * Serializes the map with writeToParcel, marshals the Parcel to raw bytes and stores them, the
 * byte form that AudioCacheLoader unmarshals back through CREATOR.
 */
package com.prilezo.english;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the AudioCacheMap in AUDIO_CACHE to the private file FILENAME, then broadcasts SAVED, or
 * ERROR, with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		// Stays ERROR unless both the write and the close finish; a missing AUDIO_CACHE extra also
		// ends as ERROR.
		String result = "ERROR";
		if (cache != null) {
			Parcel parcel = Parcel.obtain();
			try {
				// The bytes follow writeToParcel's field order, which CREATOR reads back in the
				// same order.
				cache.writeToParcel(parcel, 0);
				OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					// Closed even when the write fails; MODE_PRIVATE replaces any earlier contents
					// of the file.
					out.close();
				}
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Recycled on every path out of the try.
				parcel.recycle();
			}
		}
		// The result becomes the action's suffix, so receivers tell SAVED from ERROR by action
		// alone.
		Intent broadcast = new Intent("com.prilezo.english.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
