/*
 * Shows an audio playlist in a RecyclerView under play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService. Playlists arrive by one of
 * three routes: built straight from resource arrays, loaded from a saved JSON file, or expanded by
 * the Audio415224_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns back
 * into the playlist field. The activity and the player can hold separate Playlist objects for the
 * same list, so syncServicePlaylist and playerConnection reconcile them, while
 * AudioServiceReceiver copies player state into the controls. onStart binds the player and
 * registers three local receivers, and onStop saves, unbinds and unregisters them. Track info is
 * fetched in onPrepareDialog for PROGRESS_DIALOG and shown through showTrackInfo in
 * TRACKINFO_DIALOG.
 */
package com.mivorio.dev662530.app850641;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio415224 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * The list this screen shows and edits. It is null until onCreate builds it or a manager
     * broadcast supplies it, and it may be swapped for the service's own object when both describe
     * the same playlist (see playerConnection).
     */
    private Playlist playlist;
    /**
     * Set when the player binding connects and cleared in onDestroy. Clicks, menu items and
     * broadcasts can arrive before binding finishes, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the download, delete and download-and-play actions
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheBinder;
    /**
     * Background color of the music controls, taken from the vibrant toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Values displayed by the track info dialog. showTrackInfo fills them, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The background fetch that is running for track info, if any. Cancelling the progress dialog
     * or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. When it is non-null a fetch is pending, and it is
     * saved into the bundle so that a recreated activity treats the dialog as being restored.
     */
    AudioItem gettingTrackInfo;
    /**
     * True while TRACKINFO_DIALOG is up. Either dialog button clears it. It also stops onCreate
     * from using the one-day age limit when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Read by hasChangedHtml: a live stream whose url equals this value skips the network fetch
     * and gets empty stream info straight away. Declared volatile, so a write on one thread is
     * seen by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog. It is saved only while the dialog is showing and
     * restored in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The inflated body of TRACKINFO_DIALOG. onPrepareDialog fills its views, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View infoDialogView;
    /**
     * True when the resource arrays describe a list that must be expanded. It gates the initial
     * load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework retains state for recreation, and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Records that a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built with a refresh action. updateRefreshProgress and
     * stopRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    // Views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by findViewById in the setters below, and each setter
     * tolerates a layout that lacks its view. onStop nulls trackTitleView and seekBar so they are
     * fetched fresh afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 is passed to AudioStrings.getTitle when share text has nothing else to use.
     */
    int shareFallbackId = -1;

    /**
     * Ids for the legacy showDialog and onCreateDialog mechanism. Showing PROGRESS_DIALOG starts
     * the fetch in onPrepareDialog, and TRACKINFO_DIALOG then shows the result.
     */
    private static final int TRACKINFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    // maps ringtone type to human-readable name
    private String ringtoneTypeName(int ringtoneType) {
        // The three RingtoneManager types map to display names; any other value throws
        // IllegalArgumentException. setAsRingtone uses the name inside its failure toasts.
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Builds the text shared for one item and wraps it in the listening_to string. A null item, or
     * one with no title and no url, yields listening_to with an empty description.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String artist;
            String album;
            String title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song" with artist "A" and year "1999" but no album gives "Song
                // (A, 1999)". Album and year alone give "Song (B, 1999)", and year alone gives
                // "Song (1999)". With none of the three the parentheses are left out entirely.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // For remote items the url is added after a space. For example, "Live (A)" with
                // url u becomes "Live (A) u", so the recipient can open the stream.
                boolean isRadio = item.isRemote();

                if (isRadio) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                desc = title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    desc = item.url;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        String title = "Audio";
        title = title.toLowerCase();
        return title + "_event";
    }

    /**
     * These hold the ringtone action and the track that are waiting for a permission, with -1
     * meaning nothing is pending. They outlive the trip to the system settings screen so that
     * onActivityResult can resume the action.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Only the write-settings screen result is handled here. The result code is ignored and
     * canWriteSettings is checked directly: if it is granted and an action is pending, the action
     * moves on to the storage check; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second step of setting a sound. If storage permission is already granted, it dispatches
     * straight to setAsRingtone and clears the pending state; if not, it asks for the permission,
     * through a rationale dialog first when the system suggests one. requestCode also serves as
     * the permission request code.
     */
    private void requestStorageThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Show an explanation to the user first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode instead of the parameter.
                                // Both were set to the same value at the top of the method, and
                                // only the field can be changed by a later call.
                                ActivityCompat.requestPermissions(Audio415224.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, and any other button, abandon the pending action.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A code other than the three known ones sets nothing, but the pending state is still
            // cleared below.
            switch (requestCode) {
                case SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog with back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED swap in the manager's current
     * playlist while keeping the user's repeat and shuffle settings, NOT_LOADED falls back to
     * expanding from resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it says whether the service was
                // on the old list. A bound service with no playlist counts as a match and is also
                // handed the new list.
                boolean isSameServicePlaylist = true;
                if (audioService == null) {
                    isSameServicePlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    isSameServicePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // The modes come from preferences rather than from the loaded list, so a saved
                // file cannot override the user's current choice.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist currentList = Audio415224_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Only this LOADED branch starts a save. The EXPANDED branch below does not,
                    // because expandPlaylist already sets SAVE_AFTER_EXPANDING on its request.
                    savePlaylist();
                    if (isSameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // If we're paused on this playlist, resume the blink
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameServicePlaylist = true;
                if (audioService == null) {
                    isSameServicePlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    isSameServicePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist currentList = Audio415224_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (isSameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner does not stay expanded.
                stopRefreshProgress();
            } else if ("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sstatus = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS");
                if (sstatus != null) {
                    // Enum valueOf throws IllegalArgumentException if the STATUS extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(sstatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            {
                                stopRefreshProgress();
                            }
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track position if it matches
    private void syncServicePlaylist(Playlist list) {
        // Returns without handing anything over when the service is on a different playlist. For
        // the same playlist held as a different object, the service's playing item is located in
        // list, first by item and then by url, so the highlight follows it. Example: the service
        // plays item X at its index 3, and list holds X at 5, so list's current index becomes 5.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. An index of -1, or a mismatch, leads to the search
                    // below.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // If the search found nothing (-1), list keeps its current index.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // Copies the player state onto the list so that savePlaybackState can store it by
                // name.
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Builds an empty playlist carrying this activity's storage key and modes, publishes it as the
     * manager's current playlist, and asks the manager service to expand it from the four resource
     * arrays and then save it to Audio415224_playlist.json. PlaylistManagerReceiver handles the
     * EXPANDED or ERROR reply, and the refresh spinner started here stops there.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio415224_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio415224/playlist_850641_662530_415224";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio415224_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID", R.array.Audio415224_track_files);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio415224_track_titles);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio415224_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio415224_track_types);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415224_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Creates the adapter on the first call and afterwards only gives it the new playlist. It then
     * scrolls to the row saved by savePlaybackState (default 0). If the service is bound, it also
     * carries out a pending auto-play, but only when the service is stopped or paused on another
     * list, so a track that is playing is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio415224));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // The request is cleared whether or not it played, so later refreshes do not start
                // it again.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) { // Auto-start specified track
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it if it is
     * null, and onStop unregisters it and sets it back to null. Repeated onStart calls therefore
     * never register twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    //region receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED".equals(action)) {
                String sstate = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(sstate)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true); // Show pause
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // seekBar may have been nulled by onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        // Reset UI for next track
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false); // Show play
                        stopTitleBlink();
                        // The title is blanked only when a real status was showing; a no_track
                        // message stays in place.
                        if (statusText != null) { // There already was a status
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true); // Show pause
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false); // Show play
                        startTitleBlink();
                        break;
                }
                // Rebinds every row after a state change, so the list reflects the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlayerUi sets from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev662530.app850641.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String ntext = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the player is stopped and a real status was
                // already showing, the title is blanked instead, the same way the Stopped case
                // does it.
                if (ntext == null || ntext.length() == 0) {
                    ntext = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) { // There already was a status
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    ntext = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(ntext);
            } else if ("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev662530.app850641.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    //endregion

    //region Service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Right after connecting, this points the cache service at audio_cache.dat and merges this
        // activity's own cache file into it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio415224_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Once the player is bound, this refreshes the controls, resumes the blink if paused, and
     * reconciles playlists. A service with an empty list is seeded with ours, a service on the
     * same list replaces ours so both share one object and one current index, and a service on a
     * different list is left as it is. Any auto-play request is then carried out without checking
     * the player state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // If we're paused on this playlist, resume the blink
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has nothing to play, so it is given our list without starting
                    // playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Restore service playlist from main one
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // If the service's playlist matches ours, use the service's copy
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // From here on, the activity and the service share one Playlist
                            // object, so index changes on either side are seen by both.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Unlike refreshList, this runs the request without checking whether the
                    // service is stopped or paused.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * serviceBindRequested keeps onStart and playTrack from binding a second time while a bind is
     * still in progress. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Marks index as current, gets that row's item from the adapter, and, when both the item and
     * the service exist, hands the service our list and sends its play action with TRACK_INDEX.
     * Without an adapter or a service nothing starts, though the current index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (serviceBound) {
                updatePlayerUi();
            } else {
                // Binds with the play intent itself when the service is not bound yet;
                // playerConnection then refreshes the UI once connected.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Both time setters find their view on first use and silently skip layouts that lack it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, because the receivers compare
     * statusText with no_track to decide whether to blank the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this list, so a player busy with another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Syncs the seek bar and time labels from the service. When the service is on this list and
     * has a track, the maximum comes from getDuration and the progress from getPosition, where a
     * value of -1 shows as progress 0 and "0:00", and the total time likewise becomes "0:00" for a
     * duration of -1. Otherwise the controls are disabled and reset to 0:00 and no_track.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                int position = -1;
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no real status is showing,
                    // so an error message set earlier is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    String pos;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        pos = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        pos = "0:00";
                    }
                    setCurrentTimeText(pos);
                    int duration = audioService.getDuration();
                    pos = "0:00";
                    if (duration != -1) {
                        pos = TimeFormat.format(duration);
                    }
                    setTotalTimeText(pos);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop on the seek bar's UI thread
                        // queue; it keeps reposting itself while the player is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // leave position and time remaining
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags count: they
                // seek only while this list is playing, but the time text follows the drag
                // whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                // audioService is known to be non-null inside this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips currentTimeView between visible and invisible, so a paused track's time
     * blinks. Ticks that come before the view has been looked up do nothing.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second and stops rescheduling once playback stops or
     * the service or seek bar is gone. For a position of -1, ProgressBar clamps the progress to
     * its minimum and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String pos;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        pos = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        pos = "0:00";
                    }
                    setCurrentTimeText(pos);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    //endregion

    //region Status
    private void updateRefreshProgress() {
        // If the menu already exists, this expands the refresh item's action view now; otherwise
        // the request is parked in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared with no_track
     * in several places.
     */
    private String statusText;

    /**
     * Also clears the parked request, so a menu built later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    //endregion

    //region Lifecycle
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    /**
     * Inflates the controls stub, wires every button to onClick, sets up the list, and restores
     * dialog and refresh state. It then gets a playlist by one of three paths: wait for a load or
     * expansion the manager is already running, start a load of the saved file, or build the list
     * directly from resources. Binding the service and registering receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio415224_activity_title);

        // Get views
        ViewStub stub;
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubview;
            stubview = stub.inflate();
            if (stubview == null) { // something wrong with ViewStub, make invisible
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton repeatButton;
        repeatButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        //region RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is not null-checked, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //endregion

        // Restore settings and current playlist status
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still in flight counts as restoring, which below forces the saved
            // playlist to be loaded with an age limit of 0.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // A job the manager is already running has its result handled by PlaylistManagerReceiver,
        // so no new job starts here. Only a fresh launch recomputes the refresh flags, and an
        // expansion in progress restarts the spinner.
        if (Audio415224_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio415224_track_types, R.array.Audio415224_track_files);
            }
            if (Audio415224_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio415224_track_types, R.array.Audio415224_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is passed to the manager as MAX_AGE_MILLISECS:
                // AlarmManager.INTERVAL_DAY (86400000 ms) normally, and 0 when track info is
                // showing or being restored.
                long maxage = (!showingTrackInfo && !restoringTrackInfo) ? AlarmManager.INTERVAL_DAY : 0;
                loadPlaylist(maxage);
            } else {
                // A fixed list is built synchronously from the four resource arrays and shown
                // immediately, without a trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio415224/playlist_850641_662530_415224";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio415224_track_files, R.array.Audio415224_track_titles, R.array.Audio415224_track_descriptions, R.array.Audio415224_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // An argument of -1 makes applyThemeColors derive its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Created on the main thread along with the activity, so runnables posted to it by
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    private boolean shareMenuEnabled = false;

    /**
     * Removes share unless shareMenuEnabled is set, and removes refresh unless needRefreshAction
     * is set. When refresh stays, its item is kept in refreshMenuItem and any spinner parked
     * earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final int showAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(showAlways);
                if (shareItem != null) {
                    shareItem.setShowAsAction(showAlways);
                    int resId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(resId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With -1, primaryColor is read from the toolbar theme and left unchanged if the attribute
     * does not resolve; any other value is used as given. secondaryColor starts as primaryColor
     * and switches to the theme's secondary text color when available. The transport buttons,
     * title and times get the primary color, and shuffle and repeat get the secondary color, the
     * same color their icon updaters use for the off modes.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrap(this, id));
            }
        } else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;
        int id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrap(this, id), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Used until applyThemeColors replaces them; updateRepeatIcon and updateShuffleIcon also read
     * them.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int contrastText) {
        // A vibrant value of -1 leaves the controls' background unchanged. contrastText is passed
        // on as is, so -1 makes applyThemeColors fall back to the theme.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array resource.
        Resources res = getResources();
        String[] ids = res.getStringArray(R.array.activity_000_classes);
        return ids;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio415224_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch still running so its callback does not reach a destroyed activity, and
        // drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called by the framework when the activity is being recreated; onPause clears the flag
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    //region Dialogs
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repmode;

        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // isPlayingThisPlaylist is false when audioService is null, so hasCurrentTrack is
                // only reached on a bound service.
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack())
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                // The scroll position is saved first so that refreshList can restore it once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                String event = analyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
            }
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(mode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(mode, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    repmode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repmode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    repmode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repmode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    repmode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repmode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Prefers the service's now-playing text when it has a track, adding the url for
            // remote items. Otherwise it describes the list's current item, and as a last resort
            // uses the fallback title from AudioStrings.
            case R.id.share:
            {
                String msg = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isRadio = (currentItem != null) ? currentItem.isRemote() : false;
                    if (isRadio) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = describeItem(currentItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AudioStrings.getTitle(this, shareFallbackId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * A named preference file holding the shuffle and repeat modes by enum name. The apply methods
     * write it and the get methods read it.
     */
    private static final String PLAYLIST_PREFS = "com.mivorio.dev662530.app850641.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * MANAGE_WRITE_PERMISSION is the activity request code used for the system settings screen.
     * The other three name the sound being set and also serve as permission request codes.
     */
    private static final int MANAGE_WRITE_PERMISSION = 50;
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service's copy and to ours, since they can be separate objects, then
     * updates the icon and stores the mode. commit() writes the preference before returning.
     */
    private void applyRepeatMode(final Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) { // Player copy
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Setting SEQUENTIAL only changes the mode flags; nothing is reordered. SHUFFLE reorders our
     * list first, and then the service's list as described below.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode newMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // Shuffle the service copy unless it is our own playlist, already shuffled above
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color. Any other value gets the
     * plain icon in the secondary color and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);

        if (img != null) {
            int color;
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color. SHUFFLE keeps the current drawable
     * and only recolors it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes. Any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            MenuItem subMenu;
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenu = sm.findItem(id);
                if (subMenu != null) {
                    subMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sm = repeatMenu.getSubMenu();
            if (sm != null) {
                repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenu = sm.findItem(id);
                if (subMenu != null) {
                    subMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A file shared by name, unlike getPreferences(MODE_PRIVATE), which savePlaybackState uses and
     * which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * These gate both the context menu entries and their handlers; each starts false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;

    /**
     * Each entry's item id is the row position and its group id names the action, and
     * onContextItemSelected reads both back. Invalid positions and a missing playlist add nothing.
     * The ringtone entry also requires telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            String itemDesc = item.title;
            menu.setHeaderTitle(itemDesc);
            menu.add(SEPARATOR_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (canSetRingtone && isPhoneAvailable()) {
            menu.add(SEPARATOR_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(SEPARATOR_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(SEPARATOR_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(SEPARATOR_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context menu group ids; the item id carries the row position.
     */
    private static final int SEPARATOR_RINGTONE = 1;
    private static final int SEPARATOR_NOTIFICATION_SOUND = 2;
    private static final int SEPARATOR_ALARM_SOUND = 3;
    private static final int SEPARATOR_SHARE = 4;
    private static final int SEPARATOR_TRACK_INFO = 6;
    private static final int SEPARATOR_DOWNLOAD_AND_PLAY = 11;
    private static final int SEPARATOR_DOWNLOAD = 12;
    private static final int SEPARATOR_CANCEL_DOWNLOAD = 13;
    private static final int SEPARATOR_PLAY = 14;
    private static final int SEPARATOR_STREAM = 15;
    private static final int SEPARATOR_PAUSE = 16;
    private static final int SEPARATOR_STOP = 17;
    private static final int SEPARATOR_RESTART = 18;
    private static final int SEPARATOR_REMOVE_DOWNLOAD = 19;

    /**
     * A missing TelephonyManager counts as available. Otherwise the device must report a phone
     * type other than PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable() {
        boolean available = false;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr == null) {
            available = true;
        } else {
            int phoneType = telMgr.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                available = true;
            }
        }
        return available;
    }

    /**
     * Below API level M the permission is granted at install, so this is true. From M on,
     * Settings.System.canWrite reports whether the user has allowed it in system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the item is valid, it
     * is not a live stream, and, for ringtones, the device has telephony. The first check that
     * fails shows its toast. Otherwise the item, the playlist folder and the type are sent to
     * SetRingtoneService; the receiver registered in onStart listens for that service's set and
     * error actions.
     */
    private void setAsRingtone(int pos, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) { // Check if it's a live stream
                        String tag = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, tag),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhoneAvailable = isPhoneAvailable();
                        if (!isPhoneAvailable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // Start the SetRingtone service to set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String tag = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, tag),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first step when WRITE_SETTINGS is missing. After the user agrees, this package's
     * write-settings page opens, and onActivityResult resumes with requestStorageThenSet if the
     * permission was granted. Cancelling clears the pending action.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app850641"));
                        startActivityForResult(intent, MANAGE_WRITE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Negative positions are ignored; any other position starts that row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        String activityEvent = analyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * The item id is the row position and the group id is the action, as set in
     * onCreateContextMenu. An id of -1 and any unknown group are passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem ctxItem) {
        int position = ctxItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(ctxItem);
        }

        Intent intent = null;

        switch (ctxItem.getGroupId()) {
            // Stores the item and shows PROGRESS_DIALOG, since the fetch itself starts in
            // onPrepareDialog. The old TRACKINFO_DIALOG is removed so it is built again with fresh
            // views.
            case SEPARATOR_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        removeDialog(TRACKINFO_DIALOG);
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;

            // Without WRITE_SETTINGS the settings page is visited first, and storage permission is
            // checked only after that. The same order applies to the notification and alarm cases.
            case SEPARATOR_RINGTONE: // Ringtone
            {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSet(SET_RINGTONE, position);
                    }
                }
                return true;
            }

            case SEPARATOR_NOTIFICATION_SOUND: // Notification
            {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsThenSet(SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            }

            case SEPARATOR_ALARM_SOUND: // Alarm
            {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsThenSet(SET_ALARM_SOUND, position);
                    }
                }
                return true;
            }

            case SEPARATOR_SHARE: // Share
            {
                // describeItem gives listening_to text, so the fallback title is used only when
                // that formatted string is empty.
                if (canShare) {
                    String msg;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            msg = describeItem(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AudioStrings.getTitle(this, shareFallbackId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            case SEPARATOR_PLAY: // Play
            case SEPARATOR_STREAM:
            {
                playTrack(position);
                String activityEvent = analyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                return true;
            }

            // Builds a PendingIntent that plays this row in AudioService. It carries a second
            // PendingIntent that loads the saved playlist file, and the whole thing is handed to
            // the cache service as the action to run when the download completes. Each
            // PendingIntent gets its own IdGenerator request code, so the system does not treat
            // them as matching intents.
            case SEPARATOR_DOWNLOAD_AND_PLAY: // Download & Play
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int nextRequestCode = IdGenerator.next();
                        PendingIntent pintent;

                        // Assemble an intent to start the service and play this track
                        Playlist list = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev662530.app850641.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_MANAGER_PREFIX", Audio415224_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev662530.app850641.extra.TITLE", title);
                        }

                        // Create an intent to load the playlist when our intent to play runs
                        Intent loadIntent = Audio415224_PlaylistManager.createLoadIntent(this, "Audio415224_playlist.json");

                        // Add it to the intent that will be received by the AudioService
                        intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Construct the Pending intent to start the AudioService
                        pintent = PendingIntent.getService(this, nextRequestCode, intent, 0);
                        if (pintent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, pintent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT", pintent);
                            startService(downloadIntent);
                        }
                        String activityEvent = analyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case SEPARATOR_DOWNLOAD: // Download
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only items that are downloadable and not live streams are queued.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            case SEPARATOR_CANCEL_DOWNLOAD: // Cancel Download
            {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            }

            case SEPARATOR_REMOVE_DOWNLOAD: // Remove Download
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Pauses only when this row is the current track of the list the service is playing.
            case SEPARATOR_PAUSE:
            {
                // If this is the current track, pause
                boolean canPause = (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false;
                if (canPause) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio415224.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case SEPARATOR_STOP:
            {
                // If this is the current track, stop
                boolean canStop = (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false;
                if (canStop) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio415224.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            // For the current track the player seeks to 0. For any row, the saved progress for its
            // uri is reset to 0 when the cache service is bound. Rows redraw only if one of these
            // changed something.
            case SEPARATOR_RESTART:
            {
                // Move back to the start and clear the saved position
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(ctxItem);
        }
    }

    /**
     * The keys match the ones onCreate reads back. The dialog scroll offset is saved only while
     * the info dialog is showing, taken from its scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If getting track info, retain state
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // Track info dialog state
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scroller = infoDialogView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's playback state name
     * and current index, in this activity's private preferences. refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Save current song index
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the scroll position survives the activity being stopped or
        // destroyed.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds AudioService with a START intent unless it is bound or a bind
     * is pending, registers the three local receivers if they are not registered, and refreshes
     * the controls. Binding completes asynchronously, so this refresh may still see no service;
     * playerConnection refreshes again once connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev662530.app850641.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app850641.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Paired with stopTitleBlink, which also makes the time visible again.
     */
    private void startTitleBlink() {
        if (titleBlinkTimer != null) {
            titleBlinkTimer.start();
        }
    }

    /**
     * The timer is stopped only when currentTimeView exists. The time is then forced visible in
     * case the last tick hid it.
     */
    private void stopTitleBlink() {
        if (titleBlinkTimer != null) {
            if (currentTimeView != null) {
                titleBlinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When an expandable list returns from the background, an EXPANDED status starts a new
     * expansion and SAVED starts a load that accepts a file up to a day old. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio415224_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxage = AlarmManager.INTERVAL_DAY;
                loadPlaylist(maxage);
            }
        }
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the cache
     * service's path for it.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Asks the manager to load Audio415224_playlist.json within the given age limit.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
     */
    private void loadPlaylist(long maxage_in_ms) {
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.action.LOAD", null, this, Audio415224_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415224_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage_in_ms);
        startService(intent);
    }

    /**
     * The list to save is passed through the manager's static current playlist, so it is set
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415224.PlaylistManager.action.SAVE", null, this, Audio415224_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415224_playlist.json");
        Audio415224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds the player, unregisters the receivers, and forgets the views that are looked
     * up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio415224_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // If sync task exists, cancel it
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //region Player
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio415224.this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String activityEvent = analyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio415224.this, audioService.getClass()));
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio415224.this, audioService.getClass()));
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio415224.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio415224.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio415224.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio415224.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        applyRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        applyRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        applyRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Enum valueOf either returns a constant or throws, so the fallbacks below apply only when
     * getPrefs returns null. A stored name that matches no RepeatMode constant throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String val = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(val);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Follows the same order as getRepeatMode: preferences first, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String val = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(val);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }
    //endregion

    //region dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACKINFO_DIALOG:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears the flag, so onSaveInstanceState stops
                        // recording the scroll position.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only tears down an active fetch; with no task running, the
                        // dialog is dismissed without removing it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    //endregion

    //region info
    private boolean hasChangedHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state and posts the work to handler, so it runs on the UI thread whatever
     * the caller's thread. It replaces the progress dialog with TRACKINFO_DIALOG. Artist, album
     * and year are set empty, so their rows are hidden.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String mdescTrackInfo = "";
                    // ShoutcastInfo.empty() is compared by identity; empty info shows only the
                    // title and description.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String br = System.getProperty("line.separator");

                        String songinfo = info.getStreamTitle();
                        // Example: title "Radio" with stream title "Song" gives "Radio", a blank
                        // line, then "Song".
                        if (songinfo.length() > 0) {
                            trackInfoTitle = item.title + br + br + songinfo;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. Each following line is formatted from
                        // the info's listener counts and bitrate.
                        mdescTrackInfo += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        mdescTrackInfo += br;
                        mdescTrackInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        mdescTrackInfo += br;
                        mdescTrackInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        mdescTrackInfo += br;
                        mdescTrackInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        mdescTrackInfo += br;
                        mdescTrackInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = mdescTrackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG);
                    hasChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * Runs before every showing of a dialog. For TRACKINFO_DIALOG it sets the title, or
     * track_has_no_title when the title is empty. For each of artist, album, year, stream info and
     * description it shows heading, line and text when the value is non-empty, and hides all three
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACKINFO_DIALOG:
                if (showingTrackInfo) {
                    if (infoDialogView != null) {
                        TextView tv;
                        tv = (TextView) infoDialogView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String text = trackInfoTitle;
                            if (text == null || text.length() == 0) { // No title
                                text = getString(R.string.track_has_no_title);
                            }
                            tv.setText(text);
                        }
                        View v;

                        v = infoDialogView.findViewById(R.id.artist_heading);
                        View tline = infoDialogView.findViewById(R.id.artist_line);
                        TextView ttext = (TextView) infoDialogView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (tline != null) {
                                tline.setVisibility(View.VISIBLE);
                            }
                            if (ttext != null) {
                                ttext.setText(trackInfoArtist);
                                ttext.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (tline != null) {
                                tline.setVisibility(View.GONE);
                            }
                            if (ttext != null) {
                                ttext.setVisibility(View.GONE);
                            }
                        }

                        v = infoDialogView.findViewById(R.id.album_heading);
                        tline = infoDialogView.findViewById(R.id.album_line);
                        ttext = (TextView) infoDialogView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (tline != null) {
                                tline.setVisibility(View.VISIBLE);
                            }
                            if (ttext != null) {
                                ttext.setText(trackInfoAlbum);
                                ttext.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (tline != null) {
                                tline.setVisibility(View.GONE);
                            }
                            if (ttext != null) {
                                ttext.setVisibility(View.GONE);
                            }
                        }

                        v = infoDialogView.findViewById(R.id.year_heading);
                        tline = infoDialogView.findViewById(R.id.year_line);
                        ttext = (TextView) infoDialogView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (tline != null) {
                                tline.setVisibility(View.VISIBLE);
                            }
                            if (ttext != null) {
                                ttext.setText(trackInfoYear);
                                ttext.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (tline != null) {
                                tline.setVisibility(View.GONE);
                            }
                            if (ttext != null) {
                                ttext.setVisibility(View.GONE);
                            }
                        }

                        v = infoDialogView.findViewById(R.id.shoutcast_heading);
                        tline = infoDialogView.findViewById(R.id.shoutcast_line);
                        ttext = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (tline != null) {
                                tline.setVisibility(View.VISIBLE);
                            }
                            if (ttext != null) {
                                ttext.setText(trackInfoShoutcast);
                                ttext.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (tline != null) {
                                tline.setVisibility(View.GONE);
                            }
                            if (ttext != null) {
                                ttext.setVisibility(View.GONE);
                            }
                        }

                        v = infoDialogView.findViewById(R.id.description_heading);
                        tline = infoDialogView.findViewById(R.id.description_line);
                        ttext = (TextView) infoDialogView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (tline != null) {
                                tline.setVisibility(View.VISIBLE);
                            }
                            if (ttext != null) {
                                ttext.setText(trackInfoDescription);
                                ttext.setVisibility(View.VISIBLE);
                                final ScrollView finalScroller = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                                if (finalScroller != null) {
                                    // Posted so the scroll happens after layout, once the
                                    // description's height is known.
                                    finalScroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalScroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (tline != null) {
                                tline.setVisibility(View.GONE);
                            }
                            if (ttext != null) {
                                ttext.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Starts the fetch that fits the item. A live stream whose url is not lastBadHtml uses
            // ArtworkLoadTask, and other live streams show empty info at once. Assets open a
            // descriptor under the playlist folder for AssetInfoTask, and anything else uses
            // MetadataFetchTask on the url. Each task reports to a listener bound to this activity
            // and the item.
            case PROGRESS_DIALOG:
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.hasChangedHtml(item.url)) {
                            gettingTrackInfo = item;
                            FileChooserListener listener = new Audio415224FileChooserListener(this, item);
                            ArtworkLoadTask artworkTask = new ArtworkLoadTask(listener);
                            infoTask = artworkTask;
                            artworkTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoListener listener = new Audio415224TrackInfoHandler(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String filename = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String assetpath = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetpath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio415224DefaultTrackInfo(this, item));
                                }
                            }
                        } else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is
                    // dismissed right away with the "Unable to get track info" toast.
                    if (handler != null) {
                        handler.post(new Audio415224TrackInfoFailure(this));
                    }
                }
                break;
        }
    }
    //endregion

    // Brings the cache state of the playlist's items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The activity whose playlist and services are read. It must be set before execute, since
         * doInBackground dereferences it directly.
         */
        Audio415224 activity;

        /**
         * Walks every playlist item the cache tracks, stopping early when cancelled. A cached flag
         * is dropped when caching is off or the file is gone, and a DOWNLOADED state becomes the
         * cached flag if the file exists or NONE if not. With a bound player, QUEUED items
         * download when connected, PLAYING or STREAMING on a non-current item becomes STOPPED, and
         * the current item gets STREAMING, PLAYING or PAUSED. Any write sets changed.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkChecks.isAvailable();
                boolean autoDownload = NetworkChecks.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another list, so isSameAs
                    // below compares against it.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This reads the state from the cacheItem fetched before the
                                // writes above.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped player leaves the current item's status as it
                                        // is.
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run; play states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground. Rows are redrawn only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
