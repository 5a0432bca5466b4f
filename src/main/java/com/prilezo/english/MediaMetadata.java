package com.prilezo.english;

/**
 * The tags of a track as a MediaMetadataBuilder collected them; a missing tag is "". empty() is
 * the shared result of a read that failed.
 */
final class MediaMetadata {

	private static final MediaMetadata EMPTY = new MediaMetadata("", "", "", "");

	private final String title;
	private final String artist;
	private final String album;
	private final String year;

	MediaMetadata(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	static MediaMetadata empty() {
		return EMPTY;
	}

	String getTitle() {
		return title;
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
}
