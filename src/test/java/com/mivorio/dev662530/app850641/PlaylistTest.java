/*
 * Tests Playlist and its helpers without a screen. It covers PlaylistExpander building tracks from
 * resources and its cancellation, and PlaylistLoader on bad and missing files. It also covers how
 * advance and previous move the current index under each repeat and shuffle mode, and AudioItem
 * identity across instances and a Parcel. Most tests build Audio415224's four tracks through
 * expander24, so each call yields a fresh but equal playlist.
 */
package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio415224's tracks, as the screen builds them: two asset tones, a live stream and a web tone. */
    private Playlist.PlaylistExpander expander24() {
        // The storage key and owner class are the same on every call, which is what lets two
        // separate builds count as the same playlist in the last test.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.storageKey = "Audio415224/playlist_850641_662530_415224";
        expander.ownerClassName = "com.mivorio.dev662530.app850641.Audio415224";
        return expander.fromResources(context, R.array.Audio415224_track_files, R.array.Audio415224_track_titles,
                R.array.Audio415224_track_descriptions, R.array.Audio415224_track_types);
    }

    @Test
    public void aCancelledExpanderAddsNoTracksAndStaysCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        assertTrue(expander.isPending());
        // Cancelling before expand makes expand add nothing, so build yields an empty playlist and
        // the expander stays cancelled.
        expander.cancel();
        expander.expand(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "ASSET" });

        assertTrue(expander.isCancelled());
        assertEquals(0, expander.build().size());
    }

    @Test
    public void loaderFailsAndThrowsOnAFileThatIsNoPlaylistAndOnNoFile() throws Exception {
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            // Reaching fail would mean load accepted non-JSON. It must throw IOException and leave
            // the loader failed, so that createPlaylist returns null.
            fail();
        } catch (IOException expected) {
        }
        assertTrue(loader.hasFailed());
        assertNull(loader.createPlaylist(context));

        try {
            // A file that does not exist must surface as FileNotFoundException rather than fail
            // silently.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = expander24().build();
        // Trace with 4 tracks and the default repeat mode: at the last index 3, a manual advance
        // stays at 3 and a completed one ends play at -1. With ALL_TRACKS, previous from -1 goes
        // to 3 and completion wraps 3 to 0. With ONE_TRACK, completion replays 0, but a manual
        // advance still moves on to 1.
        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistPlaysEveryTrackOnceAndKeepsItsDisplayOrder() {
        Playlist playlist = expander24().build();
        AudioItem first = playlist.getItem(0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Starting from -1, four completions must visit each of the four indices once, and a fifth
        // completion ends play at -1.
        playlist.setCurrentIndex(-1);
        boolean[] played = new boolean[4];
        for (int i = 0; i < 4; i++) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            played[playlist.getCurrentIndex()] = true;
        }
        playlist.advance(Playlist.AdvanceReason.COMPLETED);

        assertTrue(played[0] && played[1] && played[2] && played[3]);
        assertEquals(-1, playlist.getCurrentIndex());
        // Shuffling reorders only the play order: item 0 in display order is still the same
        // object.
        assertTrue(first == playlist.getItem(0));
    }

    @Test
    public void itemsAreTheSameTrackAcrossInstancesAndParcels() {
        AudioItem live = expander24().build().getItem(2);
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        // The parcel is rewound to 0 before reading, or createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(copy != live && copy.isSameAs(live) && copy.type.isLiveStream());
        // An item is not the same as AudioItem.empty(), and areSame with null must return false
        // rather than throw.
        assertFalse(live.isSameAs(AudioItem.empty()) || AudioItem.areSame(live, null));
        assertTrue(expander24().build().isSamePlaylist(expander24().build()));
    }
}
