/*
 * Holds one track's title, artist, album and year in final fields, handed to TrackInfoListener
 * callbacks.
 */
package com.mivorio.dev662530.app850641;

/** The tags read from an audio file; any of them may be null. */
final class TrackInfo {

	final String title, artist, album, year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
