/*
 * Reuses AudioPlaylistActivityTest's jobs for Audio415226, passing each view id with the text the
 * info dialog must show.
 */
package com.mivorio.dev662530.app850641;

/** Audio415226's jobs; its dialog 2 shows the item's title and description with the tags. */
public class Audio415226Test extends AudioPlaylistActivityTest {
    public Audio415226Test() {
        super(Audio415226.class, R.id.title_text, "Tone A", R.id.artist_text, "The Tuners", R.id.album_text, "Pitches",
                R.id.year_text, "2024", R.id.description_text, "A one-second A (440 Hz).");
    }
}
