/*
 * Checks ShoutcastInfo's parsing, ArtworkLoadTask's callbacks against a one-shot local server and
 * a closed port, and each screen's track-info dialog. The screen tests go through
 * ScreenTestSupport in a fixed order: bind the fake service, build the screen, deliver its starts,
 * tag the asset, then open track info. The restore tests rebuild the activity from a hand-made
 * saved state that holds managed dialog 3 while the look-up runs.
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.deliver;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.text;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The stream status page, and the track-info dialogs of the screens: one look-up after another, a restore, a missing asset. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void statusLineIsReadFromItsPageAndATitleKeepsItsCommas() {
        // Worked example: fields 1, 2, 5 and 6 of the comma list give 12, 1, 9 and 128. Everything
        // after the sixth comma is the title, commas and all, and the HTML tags around the list
        // are dropped.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getStreamTitle());
        // With exactly six fields the title is empty, not null.
        assertEquals("", ShoutcastInfo.parse("3,0,4,5,6,64").getStreamTitle());
        // Text with no comma-separated list parses to null, and so does a list with non-numeric
        // fields.
        assertNull(ShoutcastInfo.parse("<html>Not found</html>"));
        assertNull(ShoutcastInfo.parse("a,b,c,d,e,f,g"));
    }

    @Test
    public void aFailedLookUpReportsTheUrlAndCodeBeforeItsEmptyResult() throws Exception {
        ServerSocket server = ScreenTestSupport.serveOnce("<html>ICY 404 Resource Not Found</html>");
        String badPage = ScreenTestSupport.address(server) + "/stream";
        // The port is bound and then closed, so it is free and a connection to it just afterwards
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        String noServer = ScreenTestSupport.address(closed) + "/";
        closed.close();

        List<String> calls = new ArrayList<>();
        FileChooserListener listener = new FileChooserListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                calls.add("result " + info);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        };
        new ArtworkLoadTask(listener).execute(badPage);
        // The test waits only for the first call, yet it then reads both entries. It therefore
        // relies on the error and the null result arriving in the same idle of the main looper.
        ScreenTestSupport.waitUntil(() -> !calls.isEmpty());
        server.close();
        // A page that answers but holds no status line reports -3; a refused connection reports
        // -1. In both cases onError comes before onResult(null).
        assertEquals(badPage + " -3", calls.get(0));
        assertEquals("result null", calls.get(1));

        calls.clear();
        new ArtworkLoadTask(listener).execute(noServer);
        ScreenTestSupport.waitUntil(() -> !calls.isEmpty());
        assertEquals(noServer + " -1", calls.get(0));
        assertEquals("result null", calls.get(1));
    }

    @Test
    public void aSecondLookUpOnEachScreenShowsItsOwnTrack() throws Exception {
        for (String name : new String[] { "Audio415220", "Audio415221", "Audio415222", "Audio415223", "Audio415224",
                "Audio415226", "Audio415227", "Audio415228", "Audio415229", "Audio415230", "Audio415231", "Audio415232" }) {
            Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            AudioService service = ScreenTestSupport.bindService(screenClass);
            Activity screen = ScreenTestSupport.fromLauncher(screenClass);
            deliver(service);
            // The asset folder is the screen name plus "/playlist_850641_662530_" and the name's
            // digits, so "Audio415220" gives "Audio415220/playlist_850641_662530_415220".
            ScreenTestSupport.tagToneA(name + "/playlist_850641_662530_" + name.substring(5), null);
            assertEquals(name, "The Tuners", text(trackInfo(screen, 0), R.id.artist_text));
            // android.R.id.button1 is the dialog's positive button; pressing it closes the first
            // info dialog before the second look-up.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            // Row 1's asset has no tags, so an empty artist shows that the second look-up does not
            // reuse the first track's result.
            assertEquals(name, "", text(trackInfo(screen, 1), R.id.artist_text));
        }
    }

    @Test
    public void restoringTheLookUpWhileThePlaylistStillLoadsReadsTheTrack() throws Exception {
        assertEquals("The Tuners", text(restoreDuringLookUp(Audio415226.class), R.id.artist_text));
    }

    @Test
    public void restoringTheLookUpOfAnAssetWhileThePlaylistStillLoadsShowsTheTrack() throws Exception {
        for (String name : new String[] { "Audio415220", "Audio415221", "Audio415222", "Audio415223", "Audio415224",
                "Audio415227", "Audio415228", "Audio415229", "Audio415232" }) {
            Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            assertEquals(name, "Tone A", text(restoreDuringLookUp(screenClass), R.id.title_text));
        }
    }

    /** Asks for row 0's track info, saves and recreates the screen while the look-up runs, and returns the dialog that the new screen shows. */
    private static View restoreDuringLookUp(Class<? extends Activity> screenClass) throws Exception {
        AudioService service = ScreenTestSupport.bindService(screenClass);
        // Unlike fromLauncher, the screen is built without a launcher intent.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        deliver(service);
        String name = screenClass.getSimpleName();
        ScreenTestSupport.tagToneA(name + "/playlist_850641_662530_" + name.substring(5), null);
        ScreenTestSupport.row(controller.get(), 0).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The platform saves the managed dialog 3 with the screen; Robolectric's showDialog keeps it to itself.
        Bundle state = new Bundle();
        Bundle dialogs = new Bundle();
        // The bundle keys copy the platform Activity's managed-dialog format, so the rebuilt
        // screen's restore finds dialog 3.
        dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
        dialogs.putBundle("android:dialog_3", shadowOf(controller.get()).getDialogById(3).onSaveInstanceState());
        // The dialogs bundle is added only after saveInstanceState has filled state, and the old
        // screen is destroyed before the new one is built from that state.
        controller.saveInstanceState(state).pause().stop().destroy();
        state.putBundle("android:savedDialogs", dialogs);
        Robolectric.buildActivity(screenClass).setup(state);
        ScreenTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void aMissingAssetOnAudio415224ShowsItsTitleAndDescription() throws Exception {
        AudioService service = ScreenTestSupport.bindService(Audio415224.class);
        Audio415224 screen = ScreenTestSupport.fromLauncher(Audio415224.class);
        deliver(service);
        // A one-track playlist whose asset does not exist. The arrays hold its path, title,
        // description and type.
        Audio415224_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio415224.class.getName(), "Gone")
                .expand(new String[] { "missing.wav" }, new String[] { "Missing" }, new String[] { "Not in the assets" },
                        new String[] { "ASSET" }).build());
        // This does by hand what the manager's LOAD does: the playlist is set first, then the
        // loaded broadcast is sent with the default category.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        // Idling runs the screen's receiver, so the row exists before track info is opened.
        ScreenTestSupport.idle(0);
        View info = trackInfo(screen, 0);
        // With the asset missing, the dialog still shows the title and description from the
        // playlist entry.
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Not in the assets", text(info, R.id.description_text));
    }
}
