package com.prilezo.english;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio set, in list order, with the current track, the play order (sequential
 * or shuffled), the repeat mode and the state of the player that plays it. The name is the set's
 * path, such as "Audio58449/playlist_451449_492409_58449"; the part before its last '/' is the
 * asset folder of the set's ASSET tracks.
 */
final class Playlist {

	private final String id;
	private final String name;
	private final ExpandMode expandMode;
	private final String owner;
	private final List<AudioItem> items;
	/** List indexes in play order. */
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;

	Playlist(String id, String name, ExpandMode expandMode, String owner, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.expandMode = expandMode;
		this.owner = owner;
		this.items = new ArrayList<AudioItem>(items);
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
	}

	/** Called by the screens before they compare playlists; there is nothing to get ready. */
	static void prepare() {
	}

	/** True when the set's arrays hold a REMOTE file, whose details an expansion reads. */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.parse(types[i]) == TrackType.REMOTE && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	/** The name up to its last '/', such as "Audio58449". */
	String getFolder() {
		int slash = name.lastIndexOf('/');
		return slash < 0 ? name : name.substring(0, slash);
	}

	String getOwner() {
		return owner;
	}

	ExpandMode getExpandMode() {
		return expandMode;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The track at a list index, or null for an index out of range. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The cache key of a track: its URI, or null for an index out of range. */
	String getUriAt(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The list index of the current track, or -1 for none. */
	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order. At the end of the list it wraps only under
	 * ALL_TRACKS; a track that ended (AUTOMATIC) under ONE_TRACK stays current. False when there
	 * is no track to move to.
	 */
	boolean next(AdvanceMode advanceMode) {
		if (items.isEmpty()) {
			return false;
		}
		if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = order.indexOf(currentIndex);
		if (position + 1 < order.size()) {
			currentIndex = order.get(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(0);
		} else {
			return false;
		}
		return true;
	}

	/** Moves to the previous track in play order, wrapping to the last only under ALL_TRACKS. */
	boolean previous() {
		int position = order.indexOf(currentIndex);
		if (position > 0) {
			currentIndex = order.get(position - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = order.get(order.size() - 1);
		} else {
			return false;
		}
		return true;
	}

	PlayOrder getPlayOrder() {
		return playOrder;
	}

	/** Turning SHUFFLE on shuffles once; SEQUENTIAL restores the list order. */
	void setPlayOrder(PlayOrder newOrder) {
		PlayOrder oldOrder = playOrder;
		playOrder = newOrder;
		if (newOrder == PlayOrder.SEQUENTIAL) {
			Collections.sort(order);
		} else if (oldOrder != PlayOrder.SHUFFLE) {
			shuffle();
		}
	}

	/** A new random play order that starts with the current track, so none is skipped. */
	void shuffle() {
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	boolean isSameInstance(Object other) {
		return this == other;
	}

	/** The same list: another object, maybe, with the same id. */
	boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** The same object, or one with the same play order. */
	boolean hasSameOrder(Playlist other) {
		return this == other || (other != null && order.equals(other.order));
	}
}
