package com.prilezo.english;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The URI is the entry of R.array.Audio584NN_track_files: a path relative
 * to the playlist's asset folder, or a URL. It is also the track's key in the cache. Artist, album
 * and year stay empty until an expansion reads them from the track's tags.
 *
 * Public and Parcelable: it travels to SetRingtoneService as an extra and is kept in the screens'
 * saved state.
 */
public final class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType trackType;
	String artist = "";
	String album = "";
	String year = "";

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri == null ? "" : uri;
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.trackType = trackType == null ? TrackType.ASSET : trackType;
	}

	/** The shared "no item". */
	static AudioItem empty() {
		return EMPTY;
	}

	/** The same object, or two items with the same URI and title. */
	static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && b != null && a.uri.equals(b.uri) && a.title.equals(b.title));
	}

	boolean isSameAs(AudioItem other) {
		return isSame(this, other);
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	TrackType getTrackType() {
		return trackType;
	}

	/** A file in the playlist's asset folder. */
	boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Anything that is not an asset: its URI is a link worth showing and sharing. */
	boolean isLink() {
		return !isAsset();
	}

	/** A remote file that the cache can download; live streams can't be. */
	boolean isDownloadable() {
		return trackType == TrackType.REMOTE;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("uri", uri);
		json.put("title", title);
		json.put("description", description);
		json.put("type", trackType.name());
		json.put("artist", artist);
		json.put("album", album);
		json.put("year", year);
		return json;
	}

	static AudioItem fromJson(JSONObject json) {
		AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"),
				json.optString("description"), TrackType.parse(json.optString("type")));
		item.artist = json.optString("artist");
		item.album = json.optString("album");
		item.year = json.optString("year");
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.parse(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
