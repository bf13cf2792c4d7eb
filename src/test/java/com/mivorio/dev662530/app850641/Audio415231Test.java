/*
 * Runs AudioPlaylistActivityTest against Audio415231, whose track-info title shows "A440", the
 * value the shared test passes to tagToneA, not the item title.
 */
package com.mivorio.dev662530.app850641;

/** Audio415231's jobs; its dialog 2 shows the tags with the track's path and type, each under its heading. */
public class Audio415231Test extends AudioPlaylistActivityTest {
    public Audio415231Test() {
        super(Audio415231.class, R.id.title_text, "A440", R.id.artist_text, "The Tuners", R.id.album_text, "Pitches",
                R.id.path_text, "tone_a.wav", R.id.type_text, "ASSET", R.id.path_heading, "Path");
    }
}
