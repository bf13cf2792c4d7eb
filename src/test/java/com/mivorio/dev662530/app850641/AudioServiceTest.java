/*
 * Tests AudioService alone, with no screen: a playlist built from Audio415220's resource arrays is
 * set on the service, and commands go straight to onStartCommand. The tracks come from
 * ScreenTestSupport.fakeTracks, which is set before the service is created. Each track is short
 * enough to reach its end within idle(3500).
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's playing rules: what a track's end, a second PLAY and a PLAY for another playlist do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        ScreenTestSupport.fakeTracks();
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Builds the same playlist Audio415220 shows, with its storage key and owner class set, from
     * its four track arrays. It is package-private so other tests can reuse it.
     */
    static Playlist screenPlaylist(android.content.Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.storageKey = "Audio415220/playlist_850641_662530_415220";
        expander = expander.fromResources(context, R.array.Audio415220_track_files, R.array.Audio415220_track_titles,
                R.array.Audio415220_track_descriptions, R.array.Audio415220_track_types);
        expander.ownerClassName = Audio415220.class.getName();
        return expander.build();
    }

    private void command(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        idle(0);
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        Playlist playlist = screenPlaylist(app);
        service.setPlaylist(playlist);
        // Index 3 is the last track, so with the default repeat mode its end stops both the
        // service and the playlist's own playbackState.
        command(AudioService.ACTION_PLAY, 3);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        idle(3500);
        assertEquals("the last track ends the list", AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track wraps round to index 0 and playback continues.
        command(AudioService.ACTION_PLAY, 3);
        idle(3500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ONE_TRACK set during track 0, the end of that track must replay index 0 rather than
        // advance to 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(3500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackEndAfterAScreenTookThePlaylistAwayStops() {
        service.setPlaylist(screenPlaylist(app));
        command(AudioService.ACTION_PLAY, 0);
        // Clearing the playlist mid-track leaves nothing to advance into, so the track's end must
        // stop the service.
        service.setPlaylist(null);
        idle(3500);
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfThePausedTrackResumesItWhereItWas() {
        service.setPlaylist(screenPlaylist(app));
        command(AudioService.ACTION_PLAY, 0);
        // Plays for 1200 before pausing; a PLAY for the same index must then resume at 1000 or
        // later, not restart from 0.
        idle(1200);
        command(AudioService.ACTION_PAUSE, -1);
        assertTrue(service.isPaused());
        command(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 1000);
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndThenPlaysTheTrack() throws Exception {
        Playlist other = screenPlaylist(app);
        Intent load = new Intent(app, Audio415220_PlaylistManager.class).setAction("load");
        // A PLAY naming a playlist the service does not hold must send the load PendingIntent and
        // stay stopped. The static onPlaylistLoaded call then installs that playlist and plays
        // index 1.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, other.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(other);
        idle(0);
        assertEquals(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void setRingtoneServiceCopiesTheTrackAndMakesItTheRingtone() {
        Playlist playlist = screenPlaylist(app);
        final List<Intent> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        // The item and folder name the track to use, and TYPE_ALARM picks which default ringtone
        // gets set.
        Intent set = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, playlist.getItem(0))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.folder)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // handleIntent runs on the test thread, and exactly one RINGTONE_SET reply must follow,
        // carrying in EXTRA_STREAM the uri now returned as the default alarm.
        Robolectric.buildIntentService(SetRingtoneService.class, set).handleIntent();
        idle(0);
        assertEquals(1, replies.size());
        assertEquals(replies.get(0).getParcelableExtra(Intent.EXTRA_STREAM), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
