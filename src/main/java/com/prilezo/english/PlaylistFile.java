package com.prilezo.english;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as one JSON object in a private file, with the time it was saved:
 * {"timestamp", "id", "name", "owner", "expandMode", "playOrder", "repeatMode", "tracks": [...]}.
 * The current track and the shuffled order are not saved. A missing file throws
 * FileNotFoundException; a file that can't be read or parsed throws IOException.
 *
 * A playlist manager sets state to CANCELLED from its main thread to stop a load.
 */
final class PlaylistFile {

	volatile CancelState state = CancelState.PENDING;
	/** When the file was saved, in milliseconds since the epoch. */
	long timestamp;
	private Playlist playlist;

	PlaylistFile() {
	}

	PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	void load(Context context, String filename) throws IOException {
		if (state == CancelState.CANCELLED) {
			return;
		}
		state = CancelState.RUNNING;
		try {
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (state == CancelState.CANCELLED) {
				return;
			}
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
			}
			Playlist loaded = new Playlist(json.getString("id"), json.getString("name"),
					ExpandMode.valueOf(json.getString("expandMode")), json.optString("owner"), items);
			loaded.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
			loaded.setPlayOrder(PlayOrder.valueOf(json.getString("playOrder")));
			timestamp = json.getLong("timestamp");
			playlist = loaded;
			state = CancelState.DONE;
		} catch (JSONException | IllegalArgumentException e) {
			state = CancelState.FAILED;
			throw new IOException("Bad playlist file " + filename, e);
		} catch (IOException e) {
			state = CancelState.FAILED;
			throw e;
		}
	}

	void save(Context context, String filename) throws IOException {
		state = CancelState.RUNNING;
		try {
			timestamp = System.currentTimeMillis();
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", playlist.getId());
			json.put("name", playlist.getName());
			json.put("owner", playlist.getOwner());
			json.put("expandMode", playlist.getExpandMode().name());
			json.put("playOrder", playlist.getPlayOrder().name());
			json.put("repeatMode", playlist.getRepeatMode().name());
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				tracks.put(playlist.getItem(i).toJson());
			}
			json.put("tracks", tracks);
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = CancelState.DONE;
		} catch (JSONException e) {
			state = CancelState.FAILED;
			throw new IOException("Can't write playlist file " + filename, e);
		} catch (IOException e) {
			state = CancelState.FAILED;
			throw e;
		}
	}

	/** The playlist that load read, or that this file was made with. */
	Playlist getPlaylist(Context context) {
		return playlist;
	}

	boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	boolean hasFailed() {
		return state == CancelState.FAILED;
	}

	boolean isPending() {
		return state == CancelState.PENDING;
	}

	boolean isRunning() {
		return state == CancelState.RUNNING;
	}
}
