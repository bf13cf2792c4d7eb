/*
 * Runs AudioPlaylistActivityTest against Audio415230, expecting its track-info dialog to show the
 * item title "Tone A", the tags and the description.
 */
package com.mivorio.dev662530.app850641;

/** Audio415230's jobs; its dialog 2 shows the item's title and description with the tags. */
public class Audio415230Test extends AudioPlaylistActivityTest {
    public Audio415230Test() {
        super(Audio415230.class, R.id.title_text, "Tone A", R.id.artist_text, "The Tuners", R.id.album_text, "Pitches",
                R.id.year_text, "2024", R.id.description_text, "A one-second A (440 Hz).");
    }
}
