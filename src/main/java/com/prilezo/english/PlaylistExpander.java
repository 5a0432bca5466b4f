package com.prilezo.english;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds a Playlist from a set's four parallel arrays (files, titles, descriptions, track types).
 *
 * A screen builds with the Context constructor: at once from the arrays, or a basic list without
 * tracks that it hands to its playlist manager. The manager expands that list with the (id, name)
 * constructor on its worker thread; its build also reads the artist, album and year tags of each
 * REMOTE track from the media host. cancel() from another thread makes build return null.
 */
final class PlaylistExpander {

	private final boolean readsTags;
	private String id;
	private String name = "";
	private ExpandMode expandMode = ExpandMode.AUTOMATIC;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String owner = "";
	private String[] files = new String[0];
	private String[] titles = new String[0];
	private String[] descriptions = new String[0];
	private String[] trackTypes = new String[0];
	private volatile CancelState state = CancelState.PENDING;

	PlaylistExpander(Context context) {
		this.readsTags = false;
	}

	PlaylistExpander(String id, String name) {
		this.readsTags = true;
		this.id = id;
		this.name = name;
	}

	PlaylistExpander setName(String name) {
		this.name = name;
		return this;
	}

	PlaylistExpander setExpandMode(ExpandMode expandMode) {
		this.expandMode = expandMode;
		return this;
	}

	PlaylistExpander setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistExpander setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Resources resources = context.getResources();
		return setTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
	}

	PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
		return this;
	}

	/** Entry i of the arrays becomes track i; a shorter titles, descriptions or types array gives "". */
	Playlist build() {
		synchronized (this) {
			if (state == CancelState.CANCELLED) {
				return null;
			}
			state = CancelState.RUNNING;
		}
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			if (state == CancelState.CANCELLED) {
				return null;
			}
			AudioItem item = new AudioItem(files[i], entry(titles, i), entry(descriptions, i), TrackType.parse(entry(trackTypes, i)));
			if (readsTags && item.getTrackType() == TrackType.REMOTE) {
				readTags(item);
			}
			items.add(item);
		}
		Playlist playlist = new Playlist(id == null ? name : id, name, expandMode, owner, items);
		playlist.setRepeatMode(repeatMode);
		playlist.setPlayOrder(playOrder);
		if (state == CancelState.CANCELLED) {
			return null;
		}
		state = CancelState.DONE;
		return playlist;
	}

	private static String entry(String[] array, int i) {
		return i < array.length ? array[i] : "";
	}

	/** A track whose tags can't be read keeps them empty. */
	private static void readTags(AudioItem item) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(item.getUri(), new HashMap<String, String>());
			item.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			item.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			item.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}

	synchronized void cancel() {
		state = CancelState.CANCELLED;
	}

	boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	boolean isPending() {
		return state == CancelState.PENDING;
	}

	boolean isRunning() {
		return state == CancelState.RUNNING;
	}
}
