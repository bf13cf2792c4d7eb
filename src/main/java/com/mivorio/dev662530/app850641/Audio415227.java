package com.mivorio.dev662530.app850641;

import android.Manifest;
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

/**
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter, which is why refreshPlaylistAdapter passes this activity to the
 * adapter three times. Most playback commands go to AudioService as startService intents, while
 * the bound reference is used to read state and to hand over the playlist.
 */
public class Audio415227
    extends MivorioActivity
    implements
    View.OnClickListener,
    com.mivorio.dev662530.app850641.PlaylistAdapter.ItemClickListener,
    com.mivorio.dev662530.app850641.PlaylistAdapter.ItemContextMenuListener
    {

    public Audio415227() { }

    // Playlist file to load:
    private static final String PLAYLIST_FILENAME = "Audio415227_playlist.json";

    /**
     * The playlist shown in the list. It is replaced by the service's own instance when
     * onServiceConnected finds the same playlist there, and by the manager's shared playlist on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED; many methods treat null as not loaded yet and show
     * error_no_playlist or do nothing.
     */
    private Playlist playlist;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so they only get broadcasts sent through LocalBroadcastManager within this
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    // Service connections
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service binds. Each cache action checks it for null
     * and, where an intent form exists, starts AudioCacheService with an action intent when it is
     * null.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true in onServiceConnected and false in onServiceDisconnected or onStop.
     * bindRequested is set before each bindService call and lets onStart skip binding again while
     * a connection is still pending; onStop clears it only after unbinding a bound connection.
     */
    private boolean serviceBound;
    private boolean bindRequested = false;
    /**
     * Primary color from onToolbarSwatchReady, applied as the background of the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * True when the track resources need the playlist manager. It decides whether onCreate loads
     * through the manager, whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it is kept across recreation.
     */
    private boolean playlistExpandable;

    // If we should immediately start playback when the playlist is expanded.
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * Whichever runs first with both a playlist and a service consumes it, onServiceConnected or
     * refreshPlaylistAdapter, and each resets it to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    // Receivers
    private AudioServiceReceiver audioReceiver;

    /**
     * Both receivers, like audioReceiver, are created and registered in onStart only while the
     * field is null, and unregistered and nulled in onStop, so a second onStart without an onStop
     * between cannot register them twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Main view elements
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the scroll position: savePlaybackState records the first fully
     * visible row and refreshPlaylistAdapter scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Views looked up lazily with findViewById and cached. onStop and playTrack null some of them,
     * so the setters and refreshPlaybackUi look them up again when next needed.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, stored even when the title view isn't found yet. It is
     * saved in the instance state and compared with the no_track string to tell a real title from
     * the placeholder.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Refresh (expanding playlist) support
    private MenuItem refreshItem;
    /**
     * refreshAnimating records that the refresh animation was asked for while no menu item existed
     * yet, so onCreateOptionsMenu starts it once the item is created. refreshAvailable decides
     * whether the menu keeps the refresh item at all. Both are saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean refreshAvailable;

    // Track Information dialog track info item
    String trackInfoTitle;
    /**
     * Text for the Track Information dialog, like trackInfoTitle above. showTrackInfo fills these
     * and onPrepareDialog reads them, hiding each section whose value is null or empty;
     * onSaveInstanceState stores them so the dialog can be rebuilt after a rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, read in onSaveInstanceState and applied
     * by onPrepareDialog; showTrackInfo resets it to 0 for a newly fetched item.
     */
    int trackInfoScrollY;

    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. applyToolbarTheme replaces both from the toolbar theme or the swatch
     * color: normalColor marks buttons, labels and active indicators, accentColor the shuffle and
     * repeat indicators in their inactive state.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Feature switches for the track context menu. onCreateContextMenu adds an entry only when its
     * switch is true and onContextItemSelected checks the same switch again before acting;
     * shareInActionBar decides whether the options menu keeps the share item as an action button.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInActionBar = false;

    // To save across rotation of screen
    boolean showingTrackInfo;
    /**
     * Permission request code of a sound-setting action in progress, or -1 when none. It is kept
     * while the user passes through the rationale dialog, the system permission dialog or the
     * write-settings screen, and reset to -1 once the request completes or is declined.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the track chosen in the context menu; setRingtoneFromTrack
     * receives it as its index argument once permission is in place, and -1 means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the fetch, and showTrackInfo, cancelling and
     * onDestroy clear it. A non-null value is saved, so a recreated activity treats the info
     * dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running background fetch for the track info dialog, cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose info fetch last failed; hasNewHtml compares against it so a stream's metadata is
     * not fetched again for that URL. Being volatile, a write from another thread is seen by the
     * UI thread, and it survives recreation through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Passed to AudioStrings.getTitle to build the fallback share text.
     */
    int contactId = -1;

    /**
     * Tracks the cache service connection; onServiceDisconnected clears it together with
     * cacheServiceRef.
     */
    private boolean cacheBound;
    AudioCacheApi cacheServiceRef;
    private boolean retainingInstance;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the Track Information dialog, inflated in onCreateDialog and read by
     * onPrepareDialog for its fields and by onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;

    /**
     * Whether the next blink tick should show the elapsed-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, which for an
     * activity is the UI thread; showTrackInfo and the track info fallbacks post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Handles service (de) connection on the UI thread
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs on the UI thread once bindService connects. It stores the service, refreshes the
        // controls, then reconciles playlists: if the service already holds a non-empty playlist
        // that is the same as ours, the activity adopts the service's instance so both share one
        // object; if the service has none or an empty one, ours is handed over. Pending autoplay
        // runs only after that, so playTrack works on the agreed playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; the steps below check
            // audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking elapsed time at once,
            // matching what a Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Playlisting
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adjust our list to be the same as theirs
                        playlist = servicePlaylist;
                        // Each time the playlist is adopted or handed over, startIndex is reset to
                        // 0 and autoStart turned off; playTrack and the context menu actions do
                        // the same before sending their own intents.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Make sure UI has current info
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet; set ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An index from the launching intent wins over the generic pending flag, and both
                // flags are cleared so the request runs once. Example: autoPlayTrack 4 plays track
                // 4, then autoPlayTrack goes back to -1 and autoPlayPending to false.
                if (autoPlayTrack >= 0) {
                    // Playback was started via notification to a certain track;
                    // play it now.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Repeat / shuffle indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the service's process goes away; only the flag is cleared, so audioService
        // still refers to the old object until onDestroy nulls it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it points the service at audio_cache.dat as its
     * current file and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio415227_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Timer to control the blinking of the text that
     * shows current track elapsed playing time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips the elapsed-time view: blinkVisible starts false, so the first tick
        // hides the view and sets the flag, the next shows it and clears the flag, and so on.
        // Before the view has been looked up the tick does nothing and the flag stays as it is.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates progress "seek bar" and current elapsed time indicator
     * at one-second intervals.
     */
    private Runnable progressUpdater = new Runnable() {

        // Refreshes the seek bar and elapsed time from the service and reposts itself one second
        // later while the service reports playing, so the chain ends by itself on pause or stop.
        // refreshPlaybackUi starts the chain.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position; setProgress(-1) is clamped by SeekBar
                    // to its lower bound and the label reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar queues the next tick on the UI thread's message
                        // queue through that view.
                        seekBar.postDelayed(progressUpdater, ONE_SECOND);
                    }
                }
            }
        }
    };

    /**
     * Builds the listening_to sentence for a track. With a title, any non-empty artist, album and
     * year follow in parentheses, comma-separated and in that order; a remote track then gets its
     * URL after a space. Example: title Song, no artist, album Best, year 2001 on a local file
     * gives Song (Best, 2001). Without a title the URL alone is used, and a null track or missing
     * URL leaves an empty string inside the format.
     */
    private String buildNowPlayingText(AudioItem selectedTrack) {
        String nowPlaying = "";

        if (selectedTrack != null) {
            String title = selectedTrack.title;
            String artist;
            String album;
            String year;

            if (title != null && title.length() > 0) {

                artist = selectedTrack.artist;
                album = selectedTrack.album;
                year = selectedTrack.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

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
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;

                if (selectedTrack.isRemote()) {
                    // Append the URL
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += selectedTrack.url;
                }
            } else {
                // Use URL if we have no title
                String url = selectedTrack.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = selectedTrack.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of saving a track as a ringtone, notification or alarm sound, after
     * write-settings access is confirmed. It stores the request code and track index, then asks
     * for external storage write permission, first showing a rationale dialog when Android says
     * one is due; if already granted, it calls setRingtoneFromTrack at once and clears the pending
     * state. A system grant comes back through onRequestPermissionsResult, which makes the same
     * call.
     */
    private void requestRingtonePermission(final int permission, int ringtoneType) {
        pendingPermissionRequest = permission;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK opens the system permission dialog with the stored request code,
                            // so onRequestPermissionsResult can tell which sound type was asked
                            // for.
                            case DialogInterface.BUTTON_POSITIVE:
                                // User pressed OK; show system permission required dialog.
                                ActivityCompat.requestPermissions(Audio415227.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear pending state
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                // Clear pending state
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending state
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }

                };
                // Clicks and cancels arrive later on the UI thread; until then the pending fields
                // hold the request.
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permission);
            }
            // Pending values stay set here; onRequestPermissionsResult reads and then clears them
            // when the result arrives.
            return;
        }

        // Already have permission
        switch (permission) {
            // Maps the request code to a RingtoneManager type. An unknown code does nothing except
            // clear the pending state below.
            case PERMISSION_REQUEST_CODE_RINGTONE:
                setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the largest file
     * age in milliseconds it should accept. The outcome arrives as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources. onCreate
     * passes 0 while the track info dialog is being restored and a day otherwise.
     */
    private void loadPlaylist(long maxAllowed) {
        // Start service to load the playlist
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.action.LOAD", null, this,
            Audio415227_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAllowed);

        startService(intent);
    }

    /**
     * Shows the Track Information dialog.
     *
     * @param audioItem  Audio item we are viewing information about
     * @param shoutcastInfo Shoutcast metadata that was retrieved, if any
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // We can get rid of our reference to the task
        trackInfoTask = null;
        // Called by the background info tasks when they finish. Dropping the task and pending item
        // first keeps onSaveInstanceState from storing a finished fetch, which onCreate would
        // treat as still running.
        pendingItem = null;

        // We post this so it gets done on the UI thread.
        if (handler != null) {
            // The dialog work is posted because the caller may run off the UI thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Get rid of our progress dialog so we can replace it with Track Info dialog.
                    removeDialog(TRACKINFO_PROGRESS_DIALOG);

                    String metadata = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as no metadata; onPrepareDialog passes it when a stream's last fetch
                    // failed.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        String description = shoutcastInfo.getStreamTitle();
                        if (description.length() > 0) {
                            // Example: title Radio with stream title Live Show becomes Radio, two
                            // line separators, then Live Show.
                            trackInfoTitle = audioItem.title + eol + eol + description;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Builds one line each for online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, joined with the platform
                        // line separator; any non-zero status counts as online.
                        metadata = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            eol +
                            getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) +
                            eol +
                            getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) +
                            eol +
                            getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) +
                            eol +
                            getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = metadata;
                    // Artist, album and year are cleared on this path, so onPrepareDialog hides
                    // those sections and shows only title, stream data and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // showDialog creates the dialog through onCreateDialog the first time and
                    // calls onPrepareDialog before each showing, which fills it from the fields
                    // set above; showingTrackInfo must be true by then or onPrepareDialog leaves
                    // the dialog unfilled.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(audioItem.url);
                }
            });
        }

    }

    /**
     * Updates the shuffle indicator icon and color based on the passed-in shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Sequential mode draws the shuffle icon in accentColor, the inactive tint; shuffle mode
        // keeps the current drawable and tints it normalColor. Any other mode is drawn like
        // sequential. Called at startup, after a connection and after each mode change, with the
        // mode read from preferences.
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            // Set icon based on mode
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, redraws the
     * indicator, stores the choice and optionally shows a toast. Choosing SHUFFLE reshuffles the
     * shown list on every call, while the service's list is reshuffled only when its order differs
     * from the shown one. Choosing SEQUENTIAL only sets the mode field on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode selectedShuffleMode, String userText) {

        if (playlist != null) {
            playlist.shuffleMode = selectedShuffleMode;
            if (selectedShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = selectedShuffleMode;

            // Only re-shuffle if it doesn't already match ours
            if (selectedShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no shown playlist there is nothing to compare against, so the service's
                // list is shuffled.
                boolean needsShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(selectedShuffleMode);

        // Save user preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the enum constant's name so getShuffleMode can turn it back with
                // valueOf; commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", selectedShuffleMode.name());
                editor.commit();
            }
        }

        if (userText != null && userText.length() > 0) {
            showToast(userText);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive accentColor; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the repeat icon, both finally tinted normalColor. Any other mode
     * looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            // Set icon based on mode
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Type and title reported for analytics through the base activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio415227_activity_title);
    }

    /**
     * Sends the repeat mode to the service through setRepeatMode and sets it on the shown
     * playlist, then redraws the indicator, stores REPEAT_MODE and shows the optional toast, in
     * that order. The options menu calls it only with a loaded playlist, while the repeat button
     * calls it in any case.
     */
    private void setRepeatMode(Playlist.RepeatMode selectedMode, String userText) {
        if (audioService != null) {
            audioService.setRepeatMode(selectedMode);
        }
        if (playlist != null) {
            playlist.repeatMode = selectedMode;
        }

        updateRepeatIndicator(selectedMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", selectedMode.name());
                editor.commit();
            }
        }

        if (userText != null && userText.length() > 0) {
            showToast(userText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside touches, which press no button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows either the play or the pause button, depending on whether the
     * current playlist is playing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only when the caller reports playing and the service is playing this
        // screen's playlist; otherwise play shows. Example: the service playing another screen's
        // playlist passes true here but still leaves the play button visible.
        boolean playing = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the cache service's path for the given name and checks that file on storage.
     * Returns false while the cache service is unbound or the name is null or empty, which the
     * sync task treats as a missing file.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
            && new File(cacheService.getCachePath(url)).exists();
    }

    /**
     * True for any non-null URL other than the one whose fetch last failed; a null URL gives
     * false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created on first use and its
     * text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {

            // Create or reuse existing toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Used instead of requestRingtonePermission on Android M and later when this app may not write
     * system settings. It stores the pending request, explains why access is needed, and on OK
     * opens the system write-settings screen for this package; onActivityResult then checks access
     * again and continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(final int permission, int ringtoneType) {
        pendingPermissionRequest = permission;
        pendingRingtoneType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User pressed OK; show system settings screen.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects this app's entry on the settings screen.
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev662530.app850641"));
                        startActivityForResult(permissionIntent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear pending state
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        // Clear pending state
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear pending state
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }

        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Brings the service's playlist state over to a newly loaded playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service while keeping the track it is
        // on. With no service playlist, the new list is set directly. If the service holds a list
        // other than the shown one, the new list must be the same playlist or nothing is handed
        // over; the service's current item is then located in the new list, first by item and then
        // by URL. The playback state is copied across and the list set on the service with
        // startIndex 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's list equals the shown one, the index search is skipped.
                // Otherwise a list belonging to a different playlist makes the method return
                // early, so the service keeps what it plays.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Lists match, but the current item may be different; locate the best match.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackOfInterest = audioService.getCurrentItem();
                        if (trackOfInterest != null) {
                            trackIndex = newPlaylist.indexOf(trackOfInterest);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(trackOfInterest.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Carry over the current playback state
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached for a service without a playlist too, so a first load is always handed over
            // when the service is connected.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates the colors of the music controls to match the toolbar theme.
     */
    private void applyToolbarTheme(int accentColor) {

        // Convert toolbar color to what we'll render text/icons with
        if (accentColor == -1) {
            // -1 means no swatch color: normalColor then comes from the toolbar theme's primary
            // text color, and without that theme attribute it keeps its previous value. The
            // parameter shadows the field, which is why the field is written through this.
            int toolbarResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                Context toolbarContext = ThemeAttrs.wrap(this, toolbarResId);
                accentColor = ThemeAttrs.getPrimaryTextColor(toolbarContext);
                this.normalColor = accentColor;
            }
        } else {
            this.normalColor = accentColor;
        }

        // accentColor starts equal to normalColor and, with a toolbar theme, becomes the theme's
        // secondary text color, with normalColor as the fallback the theme helper is given.
        this.accentColor = this.normalColor;
        int toolbarResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            Context toolbarContext = ThemeAttrs.wrap(this, toolbarResId);
            this.accentColor = ThemeAttrs.getSecondaryTextColor(toolbarContext, this.normalColor);
        }

        // Play, pause, previous, next, the title and both time labels use normalColor; the
        // indicators get the accent tint here until updateShuffleIndicator and
        // updateRepeatIndicator retint them for the current mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist loaded, index valid, track not
     * a live stream, and for ringtones a device with telephony; the first failing check shows a
     * long toast and stops. On success SetRingtoneService is started with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        // Is there external storage to write to?
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            // Do we have a selected item and playlist to save it from?
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {

                    // Is it streaming?
                    if (selectedItem.type.isLiveStream()) {
                        // Streams aren't supported; tell user.
                        String text = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio415227.this, text, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If setting ringtone, wifi-only devices can't.
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio415227.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ask the service to save the item as a ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item travels in the intent as an extra, so it must be storable in an
                    // Intent, as AudioItem is elsewhere stored as a Parcelable.
                    intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio415227.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio415227.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio415227.this, text, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track of the shown playlist: marks it current, hands the playlist to the service
     * and sends a play intent carrying the index. The track is read from the adapter, so
     * recyclerView must exist; with no adapter, no item at that index or no connected service,
     * nothing is sent. If the service isn't bound yet, the same intent is used to bind and the UI
     * update waits for onServiceConnected.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null; // Force re-acquire title view since the track may not be prepared yet

            // bindRequested is set so onStart doesn't bind a second time while this connection is
            // pending.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Returns the analytics event name for this activity: the lower-case
     * activity type plus "_event".
     */
    private static String getAnalyticsEvent() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Returns the human-friendly name for a ringtone type.
     *
     * @param ringtoneType as defined in android.media.RingtoneManager, but not TYPE_ALL.
     * @return Human-friendly name for ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Every call in this class comes from setRingtoneFromTrack with one of the three types
        // handled here; any other value throws IllegalArgumentException.
        String typeName;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        return typeName;
    }

    /**
     * statusText is updated before the view lookup, so the title is kept for saving even before
     * the controls are inflated.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track arrays through the playlist manager service. An empty
     * playlist carrying this screen's storage key, modes and owner class is published through the
     * manager's static shared reference, and the intent carries the ids of the four arrays plus a
     * request to save the result to the playlist file. The result arrives as PLAYLIST_EXPANDED, or
     * as ERROR with ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
            "com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio415227_PlaylistManager.class);

        // Create unexpanded (raw) playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same storage key as the direct resource build in onCreate.
        builder.storageKey = "Audio415227/playlist_850641_662530_415227";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist unexpandedPlaylist = builder.build();

        // Hand the playlist to the PlaylistManager class
        Audio415227_PlaylistManager.setSharedPlaylist(unexpandedPlaylist);

        int filesResId = R.array.Audio415227_track_files;
        int titlesResId = R.array.Audio415227_track_titles;
        int descriptionsResId = R.array.Audio415227_track_descriptions;
        int typesResId = R.array.Audio415227_track_types;

        // Add the resource ids to look at and save when done
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
        // again.
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Updates the UI when a new playlist becomes available.
     */
    private void refreshPlaylistAdapter() {

        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the saved row and runs any pending autoplay. Returns at once if the list view isn't set
        // up.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                Audio415227.this,
                Audio415227.this,
                Audio415227.this,
                playlist,
                R.layout.audio_list_row_audio415227
            );

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex comes from getPreferences, the activity's own preference file, which is
        // separate from getPrefs where the modes live; a first run scrolls to row 0.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // See if we should autoplay the selected track
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // Example: autoPlayTrack 2 with the service paused on another screen's playlist plays
            // track 2; paused on this same playlist it stays paused, and the request is still
            // dropped by resetting autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With nothing pending there is no flag to reset, so returning here skips the
                    // rest.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; any code opening the same name
     * sees the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev662530.app850641.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF on a first run. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get saved pref if we have one
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        // Default to playlist or service value
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL; an unknown stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get saved pref if we have one
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(sMode);
        }

        // Default to playlist or service value
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Called from onPause and before a refresh. Stores the first fully visible row, or 0 when none
     * is fully visible, and with a playlist also the playback state name and current index, all in
     * the activity's own preference file.
     */
    private void savePlaybackState() {
        // Save the list position so it can be restored when activity is re-run.
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    // Save the player state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns whether or not the current playlist (the one shown by
     * the UI) is also the one being played by the audioService.
     *
     * @return True if playing the current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M apps may write system settings without asking, so the check runs only on M
     * and later.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns whether or not the device has telephony.
     */
    private boolean hasCellularPhone() {
        // Only an explicit PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager counts
        // as having one. The ringtone context entry and setRingtoneFromTrack depend on this.
        boolean reachable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            // Return false if phone type is explicitly "none"
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                reachable = false;
            }
        }

        return reachable;
    }

    /**
     * With the refresh menu item present the action view is expanded now and the flag cleared;
     * otherwise the flag is set so onCreateOptionsMenu can start it once the menu exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the menu item exists and clears the request flag either way.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Sets the controls and labels of the main UI based on the state
     * of the playlist and audioService connection.
     */
    private void refreshPlaybackUi() {
        // Looks the seek bar up again on each call, since onStop nulls it. While the service plays
        // this playlist, the bar is enabled and filled with duration, position, times and title,
        // and play/pause follow the service; otherwise everything resets to the no-track state.
        // Called from onStart, on connect, after playTrack, after a load and on Playing
        // broadcasts.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when the title view
                    // isn't cached, no title was set, or the title is still the no-track
                    // placeholder, so a newer title from a NOW_PLAYING_TEXT_CHANGED broadcast
                    // isn't overwritten. playTrack nulls trackTitleView to force this path.
                    boolean shouldFetchStatus = trackTitleView == null || statusText == null || statusText.equals(
                        getString(R.string.no_track));
                    if (shouldFetchStatus) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String text;

                    // -1 from getPosition means no position yet, shown as progress 0 and 0:00; the
                    // same rule applies to the duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Kick off progress updates if playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress chain; progressUpdater keeps it going
                        // while playing.
                        seekBar.postDelayed(progressUpdater, ONE_SECOND);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser) {
                        // Only react to the user's own changes
                        if (fromUser && audioService != null) {
                            // Dragging while another playlist plays moves only the label; seeking
                            // is applied only to this playlist's track.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Reset to initial "No track" state
                this.seekBar.setEnabled(false);
                // The no-track reset also stops blinking and redraws the list so rows match the
                // reset state.
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static reference before starting SAVE
     * with the file name; the resulting PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.action.SAVE",
            null,
            this,
            Audio415227_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Update the shared reference with the current playlist
        Audio415227_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until the elapsed-time view has been looked up.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            // Blinking ends here and the view is forced visible so it never stays hidden. Among the
            // playback states, only Paused starts the timer.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Group ids of the track context menu. Each entry's group id names the action and its item id
     * carries the playlist index, which onContextItemSelected reads back.
     */
    private static final int RINGTONE_SAVE_MENU = 1;
    private static final int NOTIFICATION_SAVE_MENU = 2;
    private static final int ALARM_SAVE_MENU = 3;
    private static final int SHARE_AUDIO_MENU = 4;
    private static final int SHOW_AUDIO_INFO_MENU = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int PLAY_FROM_CACHE_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int SEEK_TO_START_MENU = 18;
    private static final int CLEAR_DOWNLOADED_MENU = 19;

    /**
     * Called by the list when the user picks a row to play.
     *
     * @param index Index of the row to start playing.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a track in the list.
     *
     * @param menu
     * @param index
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Only valid indexes get a menu. The info entry needs an item, and the ringtone,
        // notification, alarm and share entries each need their switch, with the ringtone entry
        // also needing telephony. The download, cache and playback groups are handled in
        // onContextItemSelected but not added here.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(SHOW_AUDIO_INFO_MENU, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasCellularPhone()) {
            menu.add(RINGTONE_SAVE_MENU, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION_SAVE_MENU, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ALARM_SAVE_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_AUDIO_MENU, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles clicks on the action bar.
     *
     * @param menuItem the menu item that was selected.
     * @return true if the action was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Shuffle choices, repeat choices without a playlist and unknown ids leave handled false
        // and go on to the base class; refresh, current track, stop, share and repeat with a
        // playlist return true.
        boolean handled = true;
        Playlist selectedPlaylist;
        switch (menuItem.getItemId()) {

            // The scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // Scrolls to the playing row only when the service plays this playlist and has a
                // track; otherwise a toast says there is none.
                if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack())
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                selectedPlaylist = playlist;
                if (selectedPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                selectedPlaylist = playlist;
                if (selectedPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                selectedPlaylist = playlist;
                if (selectedPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share text comes from the service's now-playing text when it has a track, with the
            // URL appended for remote items; else from the shown playlist's current item; and
            // finally, when both give nothing, from the generic title for contactId.
            case R.id.share:

                // Build what we share...
                String nowPlayingText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {

                    // Get default (just the title)
                    String trackName = audioService.getNowPlayingText();

                    // The no-track placeholder is not shared as a title.
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }

                    // Share the track URL if the item is shareable
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.url;
                    }
                } else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    String title = com.mivorio.dev662530.app850641.AudioStrings.getTitle(this, contactId);
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                // Now Share it
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;

        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Handles context (press-and-hold) menu clicks in the list.
     *
     * @param menuItem list index is the id of the menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index set in onCreateContextMenu and the group id picks the
        // action; -1 and unknown groups go to the base class.
        final int index = menuItem.getItemId();
        Playlist currentPlaylist;
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case RINGTONE_SAVE_MENU:
                    if (ringtoneAllowed) {
                        // When this app may not write system settings, that access is asked for
                        // first; requestRingtonePermission then handles storage permission and the
                        // actual save. Notification and alarm below follow the same two steps.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_CODE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, index);
                        }
                    }
                    break;

                case NOTIFICATION_SAVE_MENU:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case ALARM_SAVE_MENU:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, index);
                        }
                    }
                    break;

                // The shared text is built for the chosen row, not for the track the service is
                // playing.
                case SHARE_AUDIO_MENU:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem currentTrack = this.playlist.getItem(index);
                            if (currentTrack != null) {
                                String text = buildNowPlayingText(currentTrack);
                                if (text.length() == 0) {
                                    String title = com.mivorio.dev662530.app850641.AudioStrings.getTitle(this, contactId);
                                    text = getString(R.string.listening_to, title);
                                }

                                // Now Share it
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stores the chosen item in pendingItem and shows the progress dialog; that
                // dialog's onPrepareDialog reads pendingItem and starts the fetch.
                case SHOW_AUDIO_INFO_MENU:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();

                            // Show a progress dialog while we're getting the information.
                            pendingItem = item;
                            // Removing the old info dialog makes the next showDialog build it
                            // afresh through onCreateDialog.
                            removeDialog(TRACK_INFO_DIALOG);
                            showDialog(TRACKINFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                // Only downloadable items that are not live streams qualify. A play PendingIntent
                // for AudioService carries the index, player type 0, playlist id, manager prefix,
                // optional title and a nested PendingIntent that reloads the playlist file. The
                // bound cache service receives it directly; otherwise it travels inside a DOWNLOAD
                // intent with AUTOPLAY set.
                case DOWNLOAD_AND_PLAY_MENU:
                    currentPlaylist = this.playlist;
                    if (currentPlaylist != null) {
                        AudioItem downloadAndPlayItem = currentPlaylist.getItem(index);
                        if (downloadAndPlayItem != null && downloadAndPlayItem.isDownloadable() && !downloadAndPlayItem.type.isLiveStream()) {
                            // Once the item has been cached, the cache service starts playback with this intent.
                            int requestCode = IdGenerator.next();
                            String title = downloadAndPlayItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio415227_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio415227_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            // Separate request codes from IdGenerator keep these PendingIntents
                            // apart, since the system treats intents that differ only in extras as
                            // equal and, with flags 0, returns an existing PendingIntent with its
                            // old extras.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(downloadAndPlayItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent downloadAndPlayIntent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadAndPlayIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", downloadAndPlayItem.url);
                                    downloadAndPlayIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", true);
                                    downloadAndPlayIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadAndPlayIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without playback, directly on the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case DOWNLOAD_MENU:
                    currentPlaylist = this.playlist;
                    if (currentPlaylist != null) {
                        AudioItem downloadItem = currentPlaylist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.url);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", downloadItem.url);
                                downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it this choice does nothing.
                case CANCEL_DOWNLOAD_MENU:
                    currentPlaylist = this.playlist;
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem cancelItem = currentPlaylist.getItem(index);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    break;

                // Both entries play the row the same way, through playTrack.
                case PLAY_MENU:
                case PLAY_FROM_CACHE_MENU:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause button handler.
                case PAUSE_MENU:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                // Stop button handler.
                case STOP_MENU:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                // Play Again
                case SEEK_TO_START_MENU:
                    // For the current track of this playlist the service seeks to 0 and, with a
                    // bound cache service, the stored progress is cleared; for any other row only
                    // the stored progress is cleared, which needs the cache service. The list is
                    // redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        boolean clearEvents = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0); // clears progress
                            }
                            clearEvents = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0); // clears progress
                            clearEvents = true;
                        }
                        if (clearEvents) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the downloaded item from the cache.
                case CLEAR_DOWNLOADED_MENU:
                    // Deletes through the bound cache service, or with a DELETE intent when it
                    // isn't bound.
                    currentPlaylist = this.playlist;
                    if (currentPlaylist != null) {
                        AudioItem deleteItem = currentPlaylist.getItem(index);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(deleteItem.url);
                            } else {
                                Intent deleteIntent = new Intent(
                                    "com.mivorio.dev662530.app850641.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", deleteItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group consumes the click.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Handle button clicks for the music controller buttons.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Play hands the whole shown playlist to the service with its current index, or 0 with no
        // playlist. Pause and stop go straight to the service. Previous and next go to the service
        // while it plays this playlist; otherwise they only move the shown playlist's selection
        // and redraw the list, without starting playback.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between sequential and shuffle based on the saved preference, not on the
                // playlist field.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    String userText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, userText);
                } else {
                    String userText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, userText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycling:
                // - Off -> one repeat
                // - One -> all repeat
                // - All -> off
                String userText;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        userText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, userText);
                        break;

                    case ONE_TRACK:
                        userText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, userText);
                        break;

                    case ALL_TRACKS:
                        userText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, userText);
                        break;

                    default:
                        break;

                }
            }
        }
    }

    /**
     * ID for a "progress" dialog shown while getting track info.
     */
    private static final int TRACKINFO_PROGRESS_DIALOG = 3;

    /**
     * ID for the dialog that shows track information.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Interval to update display; 1000 = one second.
     */
    private static final int ONE_SECOND = 1000;

    /**
     * Managed dialogs: each is created once through here and reused, with onPrepareDialog
     * refreshing it before each showing, until removeDialog discards it. The info dialog keeps its
     * inflated view in trackInfoView so it can be filled and its scroll position saved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by OK or by cancelling clears showingTrackInfo,
                            // so onSaveInstanceState no longer records it as showing.
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();

            case TRACKINFO_PROGRESS_DIALOG:
                // Progress dialog shown when track info is being fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task, drops the pending item and removes
                // the dialog so it is built fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACKINFO_PROGRESS_DIALOG);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);

        }
    }

    /**
     * Populates a dialog with whatever data is currently available before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        // For the info dialog, fills the title and each optional section from the trackInfo
        // fields; for the progress dialog, starts the fetch that suits pendingItem.
        switch (id) {

            case TRACK_INFO_DIALOG:
                // Each section follows one rule: heading, divider and text are visible, with the
                // text set, when the value is non-empty, and all three are gone otherwise. An
                // empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Display the artist name if we have one; hide otherwise
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album name
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Release year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast information
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling straight away would be limited by the old content
                            // height.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACKINFO_PROGRESS_DIALOG:
                // pendingItem is what links the context menu to this dialog. Live streams fetch
                // metadata, assets are read from the APK, and anything else goes through
                // MetadataFetchTask.
                final AudioItem finalItem = pendingItem;
                // Live streams, assets and other URLs each take their own path, and each path ends
                // with a break.
                if (finalItem != null) {

                    if (finalItem.type.isLiveStream()) {

                        // Only fetch metadata if the last fetch for this URL didn't fail.
                        if (hasNewHtml(finalItem.url)) {
                            // pendingItem stays set while the task runs, so recreation during the
                            // fetch is recorded in the saved state.
                            pendingItem = finalItem;
                            ArtworkLoadTask fetchTask = new ArtworkLoadTask(new Audio415227FileChooserListener(this, finalItem));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{finalItem.url});
                            break;
                        }
                        // Passing ShoutcastInfo.empty() makes showTrackInfo skip the metadata
                        // section and show the item's own title and description.
                        showTrackInfo(finalItem, ShoutcastInfo.empty());
                        break;
                    }

                    pendingItem = finalItem;
                    TrackInfoListener taskListener = new Audio415227TrackInfoHandler(this, finalItem);

                    // Asset paths join the playlist folder and the item URL. Example: folder audio
                    // and URL intro.mp3 open audio/intro.mp3, while a null or empty folder opens
                    // intro.mp3 as is.
                    if (finalItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetTask;

                        try {
                            String url = finalItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException for a missing asset or one that can't be
                            // opened as a file descriptor; the fallback then shows default info
                            // for the item on the UI thread.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio415227DefaultTrackInfo(this, finalItem));
                            }
                        }
                        break;
                    }

                    // Any other item is treated as a URL and read by MetadataFetchTask.
                    MetadataFetchTask remoteTask = new MetadataFetchTask(taskListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{finalItem.url});
                    break;
                }

                // There is no item to fetch, for example after the pending item was cleared, so
                // the progress dialog is removed and a toast says so.
                if (handler != null) {
                    handler.post(new Audio415227TrackInfoFailure(this));
                }
                break;

            default:
                break;

        }
    }

    /**
     * The share item stays only when shareInActionBar is true, and then shows as a permanent
     * action with an icon. The refresh item stays only when refreshAvailable is true, and its
     * reference is kept for the animation helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only if the playlist can be refreshed
        if (refreshAvailable) {
            // A refresh that started before the menu existed starts its animation now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Updates the checked items on the shuffle and repeat menus.
     *
     * @param menu menu to update
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle on/off
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the saved shuffle and repeat preferences each time
        // the menu is about to show; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the
        // off entry.
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenu = shuffleSubmenu.findItem(itemId);
                if (shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }
        }

        // Repeat one / off / repeat all
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeMenu = repeatSubmenu.findItem(itemId);
                if (repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant retries the save with the stored track index and the matching type; an empty result
     * array or a denial does nothing. Pending state is cleared in every case, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Now we have permission; try again.
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Now we have permission; try again.
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Now we have permission; try again.
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending state
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only the write-settings request is handled here. If access is now granted and a request is
     * pending, the flow continues with requestRingtonePermission using the stored code and index;
     * otherwise the pending request is dropped. The base class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            // The result code doesn't tell whether permission was granted, so check it directly.
            if (canWriteSettings()) {
                // Now we have permission; try again.
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                // Clear pending state
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, then gets the
     * playlist: through the playlist manager when the track arrays need expansion, or built
     * straight from the arrays otherwise. Nothing new is loaded while the manager is already
     * loading, since its broadcast will deliver the playlist. Binding the service is left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio415227_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root; onToolbarSwatchReady later looks
            // the controls up by the music_controls id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next and both indicators all route clicks to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must be present in this layout; several methods use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean savedShowingTrackInfo;

        // Restore objects and values from state, or initialize to defaults
        if (savedInstanceState != null) {

            // Track Info dialog
            savedShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO_SAVE_KEY);
            // Restores whether the info dialog was open, the last failed URL and any fetch in
            // progress.
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_SAVE_KEY);
            // A saved pending item means a fetch was in progress; counting it as showing info
            // makes the load below ask for max age 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACKINFO_SAVE_KEY);
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_SAVE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_SAVE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_SAVE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_SAVE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_SAVE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_SAVE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY_SAVE_KEY, 0);

            // Title view content
            statusText = savedInstanceState.getString(STATUS_TEXT_SAVE_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored refresh and expandability flags are kept as they are while the manager is
            // busy, since the branch below recomputes them only without saved state.
            boolean refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIMATING_SAVE_KEY);
            this.refreshAnimating = refreshAnimating;
            boolean refreshAvailable = savedInstanceState.getBoolean(REFRESH_AVAILABLE_SAVE_KEY);
            this.refreshAvailable = refreshAvailable;
            boolean playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_SAVE_KEY);
            this.playlistExpandable = playlistExpandable;
        } else {
            savedShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // isLoading tells whether the manager is already working for this screen; if it is, its
        // broadcast will deliver the playlist and only the refresh state is set up here.
        if (!Audio415227_PlaylistManager.isLoading(this)) {
            // Figure out if playlist is expandable based on the resources it needs to build
            playlistExpandable = com.mivorio.dev662530.app850641.Playlist.isExpandable(
                this,
                R.array.Audio415227_track_types,
                R.array.Audio415227_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;

                // Reload immediately if track info is being shown, otherwise allow a day-old file.
                long maxAllowed = !showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L;
                // Example: a normal start passes 86400000 ms, which is 24 hours, as the largest
                // accepted file age; restoring the info dialog passes 0.
                loadPlaylist(maxAllowed);
            } else {
                // Build the playlist directly from resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The direct build gets the same key, modes and owner class as expandPlaylist, but
                // its items come from the arrays at once.
                builder.storageKey = "Audio415227/playlist_850641_662530_415227";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                    R.array.Audio415227_track_files,
                    R.array.Audio415227_track_titles,
                    R.array.Audio415227_track_descriptions,
                    R.array.Audio415227_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The list can be filled now because the playlist was built synchronously.
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist is being loaded or expanded.
            if (savedInstanceState == null) {
                // Without saved state the flags are worked out from the resources; with saved
                // state they were restored above.
                playlistExpandable = com.mivorio.dev662530.app850641.Playlist.isExpandable(
                    this,
                    R.array.Audio415227_track_types,
                    R.array.Audio415227_track_files);
                refreshAvailable = playlistExpandable;
            }
            // An expansion already under way shows the refresh animation, which PLAYLIST_EXPANDED
            // later stops.
            boolean isExpanding = Audio415227_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save rotation so we can recognize changes later
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay may give null, in which case rotation stays -1.
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take colors from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the running info fetch and drops references to the pending item and the service
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved on each pause, so they are current whenever
        // the screen comes back.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Only for expandable playlists: the manager's last status decides what happens on return.
     * EXPANDED triggers a fresh expansion, SAVED reloads the file accepting up to 86400000 ms (24
     * hours) of age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio415227_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Save state of the activity if need to recreate
    private static final String SHOWING_TRACKINFO_SAVE_KEY = "ShowingTrackInfo";
    /**
     * Bundle keys; each is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACKINFO_SAVE_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_SAVE_KEY = "LastBad7Html";
    private static final String TRACKINFO_TITLE_SAVE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_SAVE_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_SAVE_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR_SAVE_KEY = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_SAVE_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_SAVE_KEY = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLLY_SAVE_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_SAVE_KEY = "StatusText";
    private static final String REFRESH_ANIMATING_SAVE_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_AVAILABLE_SAVE_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_SAVE_KEY = "PlaylistIsExpandable";

    /**
     * Intent extra naming the track to play when the screen opens.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Codes 1 to 3 go to requestPermissions and come back to onRequestPermissionsResult; 50 is the
     * startActivityForResult code for the write-settings screen. They are separate constants from
     * the context menu group ids even where the values match.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    protected void onUserLeaveHint() {
        // Deliberate no-op
    }

    /**
     * Saves the info dialog state, its fetch in progress, the last failed URL, the refresh flags
     * and the title text; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is in progress; its presence makes onCreate count the info
        // dialog as showing.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACKINFO_SAVE_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_SAVE_KEY, lastBadHtml);

        // Store the state of the track info dialog
        outState.putBoolean(SHOWING_TRACKINFO_SAVE_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACKINFO_SCROLLY_SAVE_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE_SAVE_KEY, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM_SAVE_KEY, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST_SAVE_KEY, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR_SAVE_KEY, trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST_SAVE_KEY, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION_SAVE_KEY, trackInfoDescription);

        // A pending refresh animation is saved so the recreated menu can start it again.
        boolean startProgressWhenActionReady = refreshAnimating;
        outState.putBoolean(REFRESH_ANIMATING_SAVE_KEY, startProgressWhenActionReady);
        outState.putBoolean(REFRESH_AVAILABLE_SAVE_KEY, refreshAvailable);
        outState.putBoolean(IS_EXPANDABLE_SAVE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_SAVE_KEY, statusText);
    }

    /**
     * Binds the playback service, registers the three local receivers and refreshes the controls.
     * Each registration is guarded by a null field, so repeated starts don't duplicate it, and
     * onStop undoes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind if not already bound or requested
        if (!serviceBound && !bindRequested) {
            // bindRequested is set first so a second onStart before the connection arrives doesn't
            // bind again.
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running, so the controls work even
            // before any playback.
            Intent startServiceIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for status changes
        if (audioReceiver == null) {
            // Playback events from AudioService: state, now-playing text, position, track change
            // and errors, all handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Receiver for results of setting a ringtone
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService, handled by SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receiver for playlist loading/expanding/saving results
        if (playlistReceiver == null) {
            // Results of the playlist manager's load, save and expand work, handled by
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update audio player UI
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist when needed, stops the cache task, unbinds the service, unregisters the
     * receivers and drops cached views, leaving playback running in the service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Don't save while the playlist manager is still saving
        if (playlistExpandable && !Audio415227_PlaylistManager.isSaving(this)) {
            // Saves only expandable playlists, which are the ones kept in the playlist file, and
            // skips saving while the manager is already saving.
            Audio415227.this.savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding leaves the service running; clearing bindRequested lets the next onStart bind
        // again.
        if (serviceBound) {
            // Detach our connection. The audioService keeps running.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister our receivers
        if (audioReceiver != null) {
            // Each receiver is unregistered and its field nulled, which lets onStart register a
            // fresh one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears the request flag.
        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar colors to the music controls.
     *
     * @param primaryColor Theme primary color
     * @param accentColor  Complementary accent color
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // primaryColor -1 leaves the control background unchanged; accentColor goes on to
        // applyToolbarTheme, where -1 again means use the toolbar theme.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                // Set it to match the toolbar
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout when the base activity asks for content.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app850641.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded results take the manager's
     * shared playlist, reapply the saved modes, sync the service and redraw; a load that found no
     * usable file starts an expansion; an ERROR broadcast carrying ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        /**
         * Processes results from the playlist manager when it finishes loading,
         * expanding or saving the playlist.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingCurrent is worked out before the playlist field is replaced, so it
                // compares the service with the old list; a service without a playlist counts as
                // playing ours.
                boolean playingCurrent = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences so the user's current choices override whatever
                // the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through its static shared reference; null
                // means nothing changes.
                Playlist wrappedPlaylist = Audio415227_PlaylistManager.getSharedPlaylist();
                if (wrappedPlaylist != null) {
                    playlist = wrappedPlaylist;

                    // Keep what the user has set now for both modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before refreshPlaylistAdapter, so the service's
                    // current track is carried into the new list before any pending autoplay is
                    // checked.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the current modes, is written back to the
                    // file.
                    savePlaylist();

                    // When the service was playing this screen's playlist, or had none, it
                    // receives the new object.
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A service already paused on the new list gets the blinking elapsed time, as
                    // on connect.
                    if (audioService != null && Audio415227.this.isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand it from scratch.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the result is not saved again, since expandPlaylist
                // asked the manager to save after expanding, and the playback controls are not
                // refreshed.
                boolean playingCurrent = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist wrappedPlaylist = Audio415227_PlaylistManager.getSharedPlaylist();
                if (wrappedPlaylist != null) {
                    playlist = wrappedPlaylist;

                    // Apply user's selected repeat and shuffle preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Apply shuffle and repeat icons that relate to the current playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Always stop the refresh indicator if we were expanding.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev662530.app850641.Audio415227.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is an enum name; a name that is not a PlaylistStatus constant
                // makes valueOf throw IllegalArgumentException.
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {

                        // A failed expansion only needs the refresh animation stopped; load and
                        // save errors need no change here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;

                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver that processes playback state change events delivered locally
     * through the Intent broadcast mechanism.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        /**
         * Every action is ignored while the service plays some other playlist, so events from
         * other screens leave these controls alone.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // Only respond when the service plays the playlist we show
            if (!Audio415227.this.isPlayingCurrentPlaylist()) {
                return;
            }

            // The STATE extra must be a PlaybackState name; a missing or unknown name makes
            // valueOf throw.
            if ("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED".equals(action)) {
                String sPlaybackState = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(sPlaybackState);
                switch (playbackState) {

                    // Preparing shows the pause button early, resets position and time, stops any
                    // blink and takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop may have dropped it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        startBlink();
                        // The title is blanked unless it already shows the no-track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes every control, which also restarts the one-second progress
                    // chain.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startBlink();
                        break;

                    // Paused is the only state that starts the blinking elapsed time; the other
                    // states stop it through startBlink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;

                }
                // After each state change the list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the bar and label; they do nothing until the seek bar
                // has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev662530.app850641.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no-track placeholder; while the service is
                // stopped and the title shows a real track, new text is replaced with an empty
                // title.
                String bannerText = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.NOW_PLAYING_TEXT");
                if (bannerText != null && bannerText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        bannerText = "";
                    }
                } else {
                    bannerText = getString(R.string.no_track);
                }
                setTrackTitle(bannerText);
            } else if (!"com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev662530.app850641.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache records of the playlist's items in line with the
     * files on storage and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, services and
         * helpers from the worker thread.
         */
        Audio415227 activity;

        /**
         * For each playlist item tracked by the cache service it matches the cached flag to the
         * file on storage, starts queued downloads when connected, and marks the service's current
         * item PLAYING, STREAMING or PAUSED; a tracked item still marked playing or streaming that
         * isn't current becomes STOPPED. Without the audio service only the cached flags are
         * matched. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both network checks are taken once before the loop and used for every item.
                boolean storageAvailable = NetworkChecks.isAvailable();
                boolean downloadAllowed = NetworkChecks.isConnected();
                if (activity.audioService != null) {
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() rather than with its current item.
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Example: an item flagged cached whose file is gone, or whose
                                // storage is unavailable, is marked not downloaded.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with a connection, and only
                                // if downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrent || !isCurrent)) {
                                    // The state read before the changes above decides this step.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its cache state from the player,
                            // streaming taking priority over plain playing.
                            if (playingCurrent && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only storage is checked; playing and queued
                    // states are left untouched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because this untyped AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a changed result redraws the list unless the task was cancelled
         * or the list view is gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
