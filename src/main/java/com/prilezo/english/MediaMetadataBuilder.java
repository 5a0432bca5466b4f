package com.prilezo.english;

/**
 * Collects the tags that MediaMetadataRetriever extracts; null tags become "". Duration and genre
 * are accepted and not kept: nothing shows them.
 */
final class MediaMetadataBuilder {

	private String title = "";
	private String artist = "";
	private String album = "";
	private String year = "";

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	MediaMetadataBuilder setTitle(String title) {
		this.title = orEmpty(title);
		return this;
	}

	MediaMetadataBuilder setArtist(String artist) {
		this.artist = orEmpty(artist);
		return this;
	}

	MediaMetadataBuilder setAlbum(String album) {
		this.album = orEmpty(album);
		return this;
	}

	MediaMetadataBuilder setYear(String year) {
		this.year = orEmpty(year);
		return this;
	}

	MediaMetadataBuilder setDuration(String duration) {
		return this;
	}

	MediaMetadataBuilder setGenre(String genre) {
		return this;
	}

	MediaMetadata build() {
		return new MediaMetadata(title, artist, album, year);
	}
}
