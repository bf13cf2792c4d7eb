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
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.storageKey = "Audio415224/playlist_850641_662530_415224";
        expander.ownerClassName = "com.mivorio.dev662530.app850641.Audio415224";
        return expander.fromResources(context, R.array.Audio415224_track_files, R.array.Audio415224_track_titles,
                R.array.Audio415224_track_descriptions, R.array.Audio415224_track_types);
    }

    @Test
    public void expanderMakesTracksOfTheirTypesAndRemoteTracksMakeAPlaylistExpandable() {
        Playlist playlist = expander24().build();

        assertEquals("com.mivorio.dev662530.app850641.Audio415224", playlist.id);
        assertEquals("Audio415224/playlist_850641_662530_415224", playlist.folder);
        AudioItem tone = playlist.getItem(0);
        assertTrue(tone.isAsset() && !tone.isRemote() && !tone.isDownloadable() && !tone.type.isLiveStream());
        AudioItem live = playlist.getItem(2);
        assertTrue(!live.isAsset() && live.isRemote() && live.type.isLiveStream());
        assertTrue(Playlist.isExpandable(context, R.array.Audio415223_track_types, R.array.Audio415223_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio415224_track_types, R.array.Audio415224_track_files));
    }

    @Test
    public void aCancelledExpanderAddsNoTracksAndStaysCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        assertTrue(expander.isPending());
        expander.cancel();
        expander.expand(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "ASSET" });

        assertTrue(expander.isCancelled());
        assertEquals(0, expander.build().size());
    }

    @Test
    public void loaderKeepsTracksModesOrderCurrentTrackAndMetadata() throws Exception {
        Playlist.PlaylistExpander expander = expander24();
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.imageUrl = "cover.png";
        Playlist saved = expander.build();
        saved.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.hasSameOrder(saved) && loaded != saved && !loaded.isEqualTo(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("cover.png", loaded.imageUrl);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(TrackType.LIVE_STREAM, loaded.getItem(2).type);
        assertEquals(saved.getItem(2).description, loaded.getItem(2).description);
    }

    @Test
    public void loaderFailsAndThrowsOnAFileThatIsNoPlaylistAndOnNoFile() throws Exception {
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
        }
        assertTrue(loader.hasFailed());
        assertNull(loader.createPlaylist(context));

        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = expander24().build();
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
        playlist.setCurrentIndex(-1);
        boolean[] played = new boolean[4];
        for (int i = 0; i < 4; i++) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            played[playlist.getCurrentIndex()] = true;
        }
        playlist.advance(Playlist.AdvanceReason.COMPLETED);

        assertTrue(played[0] && played[1] && played[2] && played[3]);
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(first == playlist.getItem(0));
    }

    @Test
    public void itemsAreTheSameTrackAcrossInstancesAndParcels() {
        AudioItem live = expander24().build().getItem(2);
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(copy != live && copy.isSameAs(live) && copy.type.isLiveStream());
        assertFalse(live.isSameAs(AudioItem.empty()) || AudioItem.areSame(live, null));
        assertTrue(expander24().build().isSamePlaylist(expander24().build()));
    }
}
