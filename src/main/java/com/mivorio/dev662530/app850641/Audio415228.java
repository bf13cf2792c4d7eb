/*
 * Shows a playlist of audio tracks in a RecyclerView under a small player bar, and drives playback
 * by binding to AudioService and sending it action intents. When the playlist is not expandable,
 * onCreate builds it straight from resource arrays. When it is expandable,
 * Audio415228_PlaylistManager is asked by intent to load, expand or save it, and answers with
 * local broadcasts that PlaylistManagerReceiver handles. Player state reaches the screen through
 * AudioServiceReceiver and a progress runnable that polls once a second while playing. onStart
 * binds the service and registers the receivers, and onStop unbinds and unregisters them, so the
 * controls follow the player only between those calls. Row context menus set ringtones after
 * permission checks, share, show track info in managed dialogs, and drive the audio cache; shuffle
 * and repeat modes persist in a named preferences file.
 */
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

public class Audio415228 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * The field is static, so one helper is shared by every instance of this activity;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ringtone request waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm
     * sound, -1 none. It is set with pendingRequestTrack before any dialog or permission request,
     * and reset to -1 once the request finishes or is declined.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row that the pending ringtone request applies to, or -1; read back in
     * onRequestPermissionsResult and onActivityResult when the user returns from a permission
     * step.
     */
    private int pendingRequestTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bindService
     * call already issued, so onStart does not bind a second time while that connection is
     * pending; both are reset in onStop after an unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask syncTask;
    private AudioCacheApi cacheServiceRef;
    /**
     * Row to start playing, taken from the launching intent's AutoPlayTrack extra; -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistView first finds both the service and the
     * playlist ready uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while this
     * holds, and it is saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; saved in instance state under the key
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    /**
     * When set and no autoPlayTrack is given, playback starts from row 0 once the service and the
     * playlist are both ready; it is cleared after use.
     */
    private boolean autoPlayPending;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, so the time blinks
     * while playback is paused; stopBlinking ends it and leaves the label visible.
     */
    private BlinkTimer progressBlinker =  new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private final Handler handler = new Handler();
    /**
     * Polls the service for its position and moves the seek bar and time label. It reposts itself
     * after 1000 ms only while the service reports playing, so the chain ends on pause or stop;
     * refreshPlayerControls starts a new chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            // seekBar is set to null in onStop, so this check also stops updates once the activity
            // is no longer visible.
            if ((seekBar != null) ) {
                int progress = audioService.getPosition();
                // A position of -1 means the service has none; the label then reads 0:00 instead
                // of a formatted negative time.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; audioService can still be null
            // after this, and every later step below checks for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // This runs before the playlist hand-off below, so the controls first reflect whatever
            // playlist the service already holds.
            refreshPlayerControls();

            if (audioService != null) {
                // Start the progress blinker if we are paused
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            // Three cases. If the service has no tracks, it takes this playlist. If it holds the
            // same playlist, this activity adopts the service's instance so both share one current
            // index and state. If it holds a different playlist, the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
                if ((currentlyPlayingPlaylist == null) || (currentlyPlayingPlaylist.size() == 0)) {
                    // The service has no tracks, so give it this playlist
                    audioService.setPlaylist(playlist);
                    // startIndex 0 with auto start off hands over the playlist without starting
                    // playback.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(currentlyPlayingPlaylist)) {
                        // The playlists are the same -- use the service's copy
                        playlist = currentlyPlayingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter must show the adopted instance; otherwise row markings would
                        // follow the copy that was just dropped.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentlyPlayingPlaylist);
                        }
                    }
                }
                // An explicit autoplay row wins over the generic pending autoplay, which starts at
                // row 0. Each request is cleared once used, so a later reconnect does not replay
                // it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the modes that getShuffleMode and getRepeatMode read
            // from stored preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at audio_cache.dat first and then merges this activity's
            // own cache file into it, so the merge has a current file to merge into.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio415228_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and cacheServiceRef are cleared here; audioCacheService keeps
            // its last value.
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Text last shown as the track title. It is kept even when the view is missing, saved and
     * restored across recreation, and compared with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * String id passed to AudioStrings.getTitle when share text would otherwise be empty; it stays
     * -1 unless assigned elsewhere.
     */
    int fallbackStatusId = -1;
    /**
     * Vertical scroll offset of the track info dialog; saved only while that dialog is showing and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These track info fields are filled by showTrackInfo and saved in instance state, so the info
     * dialog can be rebuilt after recreation without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. A non-null value in saved
     * state tells onCreate that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running track info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of a stream whose info is treated as unavailable; differsFromLastBadHtml compares
     * against it. Because the field is volatile, a write from another thread is visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * Display rotation seen in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    private int swatchColor;
    /**
     * Colors for active and inactive controls; applyToolbarTheme replaces both from the toolbar
     * theme or from a swatch text color.
     */
    private int activeColor = 0xdfffffff; // white with alpha 0xdf
    private int inactiveColor = 0xdfffffff; // white with alpha 0xdf


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio415228_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters here: broadcastManager must exist before onStart registers the receivers,
        // and the player views are wired before the playlist is built, because refreshPlaylistView
        // and later callbacks look them up.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio415228_activity_title);

        // Set up the minimized music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With the inflated id set to NO_ID, the inflated layout keeps its own id, and later
            // findViewById calls for the controls resolve inside it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up the player controls
        if (playButton == null) {
            // Each button is looked up only if it is not already cached, and a listener is
            // attached only when the view exists, so a layout without some of these controls still
            // works.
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler is required: it is used without a null check here and
        // in later methods such as playTrackAt and refreshPlayerControls.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Whether track info was being fetched when the state was saved
        boolean isShowingMessage = false;

        // Restores the fields written by onSaveInstanceState; every key string here must match the
        // one used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Determine if the dialog might actually be showing
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isShowingMessage = (trackInfoItem != null);     // meaning we were getting track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The saved key StartProgressWhenActionReady carries refreshInProgress.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read on every creation, including recreation after a
            // configuration change.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Check if a playlist manager task is currently running -- and if so, wait on it
        if (!Audio415228_PlaylistManager.isLoadingOrExpanding(this)) {
            // Get the current playlist -- if we need to expand one, do it in Intent Service
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio415228_track_types, R.array.Audio415228_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The maximum age is one day, 24*60*60*1000 = 86,400,000 ms. It is 0 instead when
                // the track info dialog was open or its fetch was under way.
                long maxAge = (showingTrackInfo || isShowingMessage) ? 0 : 24 * 60 * 60 * 1000;

                // Start playlist load if we need to expand one
                loadPlaylist(maxAge);
            } else {
                // Get tracks from resources and build a new playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The storage key must match the one in expandPlaylist, since both builders
                // describe the same playlist.
                builder.storageKey = "Audio415228/playlist_850641_662530_415228";
                builder = builder.fromResources(this, R.array.Audio415228_track_files, R.array.Audio415228_track_titles,
                        R.array.Audio415228_track_descriptions, R.array.Audio415228_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Shuffle and repeat come from stored preferences, so a rebuilt playlist keeps the
                // user's modes.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // A playlist built from resources is ready at once, so the list and any autoplay
                // request can proceed now.
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so this activity waits for its broadcast. The
            // expandable flags are recomputed only on a fresh start, because restored state
            // already carries them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio415228_track_types, R.array.Audio415228_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio415228_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet during onCreate; startRefreshAnimation then
                // only records refreshInProgress for onCreateOptionsMenu to act on.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Remember current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply toolbar theme colors
        applyToolbarTheme(-1);
    }

    @Override
    protected void onPause() {
        // Stores the list scroll position and the current track before the activity can be stopped
        // or killed; onCreate and refreshPlaylistView read them back.
        super.onPause();

        // Save state so playlist view can be restored from saved state.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info fetch so that it stops once the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Present only while a fetch is running; on restore its presence marks that the fetch was
        // interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise nothing is
        // written and restore falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service if not already bound
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // completes does not bind again. Binding is asynchronous, and onServiceConnected
            // finishes the setup.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev662530.app850641.audio.action.START", null, this, AudioService.class);

            // The player type extra is fixed at 0 here and in the play intents built in onClick
            // and context group 11.
            intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a receiver so we can determine current state of audio service
        if (audioServiceReceiver == null) {
            // The receivers are registered with the local broadcast manager, so only in-process
            // broadcasts sent through it arrive. Each receiver is registered once, guarded by its
            // null field, and removed in onStop.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Get the current state of the player to update the UI appropriately
        refreshPlayerControls();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Teardown mirrors onStart: save the playlist, cancel the background sync, unbind,
        // unregister the three receivers, drop cached views and stop the refresh animation.
        super.onStop();

        // Save the expanded playlist unless a save is already underway
        if (playlistExpandable && !Audio415228_PlaylistManager.isSavingOrExpanding(this)) {
            // Expandable playlists are saved through the manager; the save is skipped while the
            // manager is already saving or expanding.
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            // Unbinds only when a connection actually completed, and resets both flags so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove references to views contained in the activity
        trackTitleView = null;
        // setTrackTitle and refreshPlayerControls look these views up again on demand. A null
        // seekBar also keeps progressRunnable and position broadcasts from touching the bar.
        seekBar = null;

        // Get rid of refresh animation, if any
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // A value of -1 means no swatch color: the music control bar keeps its background, but
        // text and icon colors are still reapplied.
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout containerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (containerLayout != null){
                containerLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }

    /* (non-Javadoc)

     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share appears in the action bar only when showShareAction is set; otherwise the item is
        // removed from the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If this playlist must be expanded at runtime, show a refresh action.
        // Show indeterminate progress if a refresh is in progress.
        if (needRefreshAction) {
            // The refresh item is kept for expandable playlists and remembered so the refresh
            // animation can be started and stopped on it. A refresh requested earlier is started
            // now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a three-argument overload in MivorioActivity instead of the framework
        // method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When handled is false, the item also goes to super after any local action. The shuffle
        // items always take this path; the repeat items take it when no playlist exists.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                // Produce a stop intent for the audio service
                if (audioService != null) {
                    // Stopping goes through a service intent carrying the service's own stop
                    // action rather than a direct method call.
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, then asks the manager to rebuild the playlist;
                // the result arrives as PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track:
                // isPlayingThisPlaylist guarantees audioService is non-null before hasCurrentTrack
                // is called on it.
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack())
                    playlistView.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                // With a playing track, listening_to wraps the now playing text unless it is empty
                // or equals no_track, and a remote item's url is appended after a space. Without a
                // service track, buildListeningText describes the playlist's current item.
                String title = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = buildListeningText(audioItem);
                }
                // Empty text falls back to listening_to wrapped around the title looked up with
                // fallbackStatusId.
                String statusText = (title.length() == 0) ? getString(R.string.listening_to, AudioStrings.getTitle(this, fallbackStatusId)) : title;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes. Any shuffle mode other than
        // SEQUENTIAL checks the on entry, and repeat starts from the off entry unless ALL_TRACKS
        // or ONE_TRACK is stored.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeMenuItemId = R.id.shuffle_mode_on;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeMenuItemId = R.id.shuffle_mode_off;
                }
                MenuItem subMenuItem = shuffleModeMenu.findItem(modeMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeMenuItemId = R.id.repeat_mode_off;

                if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    modeMenuItemId = R.id.repeat_mode_all;
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    modeMenuItemId = R.id.repeat_mode_single;
                }
                MenuItem subMenuItem = repeatModeMenu.findItem(modeMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 comes from the write settings screen opened in
            // requestWriteSettingsPermission. If the right was granted and a request is pending,
            // the flow continues with the storage permission step; otherwise the pending request
            // is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, guided by the manager's stored
        // status: EXPANDED runs the expansion again, SAVED reloads with a one-day maximum age, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio415228_PlaylistManager.readStatus(this);
            if ((status == PlaylistStatus.EXPANDED)) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 24 * 60 * 60 * 1000;
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    // Play first hands this playlist to the service, so playback switches to it
                    // even if another list was playing. It then sends the play action with the
                    // playlist's current index, or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is playing this list, prev and next go to the service.
                    // Otherwise only the local current index moves and the rows are redrawn,
                    // without starting playback.
                    if (isPlayingThisPlaylist()) {
                        final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE; the toast text names the new state.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                    // to OFF.
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: { break; }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing at once.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry stores its action in the group id and the row in the item id, and
        // onContextItemSelected reads both back. The info entry needs a real item, and the
        // ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6: track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1-4: ringtone, notification sound, alarm sound, share
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu. An id of -1 goes to
        // super unchanged.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1: { // ringtone
                // Groups 1 to 3 go straight to the storage permission step when settings may be
                // written; otherwise they first ask for the write settings right. The type number
                // travels through pendingRequestType.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: { // share
                if (canShare) {
                    // Either an intent or an error string id results; -1 means no error.
                    int errorMessageResId = -1;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            String statusText = (text.length() == 0) ? getString(R.string.listening_to, AudioStrings.getTitle(this, fallbackStatusId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statusText);
                        } else {
                            errorMessageResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageResId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else if (errorMessageResId != -1) {
                        Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;  // Set before showing the progress dialog
                        // Removing the managed info dialog makes onCreateDialog build a fresh one
                        // next time. Showing dialog 3 runs onPrepareDialog, which starts the fetch
                        // for trackInfoItem.
                        removeDialog(2);
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items qualify. The play intent travels with the
                    // download so playback can start from the downloaded file.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play and reload PendingIntents each get their own request code from
                        // IdGenerator, so neither matches an existing PendingIntent with the same
                        // code and intent.
                        int intentId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String prefix = Audio415228_PlaylistManager.getActionPrefix();

                        String streamTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if ((streamTitle != null) && !streamTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TITLE", streamTitle);
                        }
                        // The nested PendingIntent asks the manager to reload the playlist from
                        // its json file; it is carried inside the play intent.
                        Intent loadPlaylistIntent = Audio415228_PlaylistManager.createLoadIntent(this, "Audio415228_playlist.json");
                        PendingIntent loadPlaylistPendingIntent =
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent,0);
                        playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, intentId, playIntent, 0);

                        if (playPendingIntent != null) {
                            boolean ignoreDownloadError = false;
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, ignoreDownloadError, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14:
            case 15: { // play
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:   // pause
            case 17: { // stop
                // Acts only when the row is the current track of the playlist the service holds;
                // group 16 sends pause and group 17 sends stop.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent((groupId == 16) ? audioService.getPauseAction() :
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: { // reset progress
                // For the current track of the playing playlist, the player seeks to 0 and the
                // cached progress is zeroed. For any other row only the cached progress is zeroed,
                // which needs the bound cache service. Rows are redrawn only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean requiresRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        requiresRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        requiresRefresh = true;
                    }
                    if (requiresRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the url.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above consumes the event, including groups whose guard let nothing
        // happen.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info. Its inflated view is kept in trackInfoView because
            // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
            case 2: { // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(
                        this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Dialog 3 is the indeterminate progress shown during a fetch. Cancelling it cancels
            // the task and removes the dialog so it is rebuilt next time; when no task is running,
            // the cancel leaves the dialog managed.
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs each time a managed dialog is shown, so dialog 3 starts a new fetch every time
        // it appears.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each optional section hides its heading, separator line and text when its value
                // is null or empty. The title always shows, with track_has_no_title as the
                // fallback.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle
                                .length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist
                            .length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum
                            .length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear
                            .length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast
                            .length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription
                            .length() > 0)) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll the scrollview to the saved y position
                            final ScrollView contentView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the text set above has been
                            // laid out.
                            if (contentView != null) {
                                contentView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        contentView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                }
                break;
            }
            case 3: {
                // Picks the fetch. Live streams go to ArtworkLoadTask unless their url matches
                // lastBadHtml, in which case empty info is shown at once. Assets are read through
                // an AssetFileDescriptor, and everything else goes to MetadataFetchTask. Each path
                // stores its task so it can be cancelled.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Only query the stream if it did not fail before
                        if (differsFromLastBadHtml(audioItem.url)) {
                            trackInfoItem = audioItem;
                            ArtworkLoadTask streamInfoTask = new ArtworkLoadTask(new Audio415228FileChooserListener(this, audioItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.url});
                            return;
                        }
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }
                    trackInfoItem = audioItem;
                    TrackInfoListener infoListener = new Audio415228TrackInfoHandler(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = audioItem.url;
                            // Asset paths are relative to the playlist folder when one is set: a
                            // folder of sounds and a url of a.mp3 open sounds/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio415228DefaultTrackInfo(this, audioItem));
                            }
                        }
                        return;
                    }
                    MetadataFetchTask metadataTask = new MetadataFetchTask(infoListener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{audioItem.url});
                } else if (handler != null) {
                    handler.post(new Audio415228TrackInfoFailure(this));
                }
                break;
            }
        }
    }

    /**
     * Clears the fetch state at once, then does all dialog work in a runnable on the handler. The
     * handler was created with the activity, so that work runs on the UI thread whichever thread
     * delivered the result.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Hide the progress dialog and display the track info dialog
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Only the exact ShoutcastInfo.empty() instance counts as no metadata, because
                    // the test compares references.
                    if ((shoutcastInfo == null) || (shoutcastInfo ==
                            ShoutcastInfo.empty())) {
                        // No stream metadata available
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream title follows the item title after a blank line: an item
                        // titled Morning with stream title Live set gives Morning, two line
                        // separators, then Live set.
                        String newline = System
                                .getProperty("line.separator");
                        if (shoutcastInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline
                                    + shoutcastInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any nonzero status counts as online.
                        boolean isOnline = (shoutcastInfo.status != 0);
                        String statusString = getString(isOnline ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = statusString + newline
                                + getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(audioItem.url);
                }
            });
        }
    }

    private boolean differsFromLastBadHtml(String url) {
        // A null url counts as not differing, so such a stream gets empty info without a fetch.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission, and a
        // grant applies the pending row. The pending request is cleared after every result,
        // including codes handled by super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    // requestType: 1 ringtone, 2 notification sound, 3 alarm sound; also used as the permission request code
    private void setRingtoneWithPermission(int requestType, int track) {
        // The request is stored first because the rationale dialog and onRequestPermissionsResult
        // read it back. Without storage permission, a rationale is shown or the permission is
        // requested directly, with requestType as the request code. With permission, 1, 2 and 3
        // map to the RingtoneManager types, the change starts at once and the request is cleared.
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio415228.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            switch (requestType) {
                case 1: {
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Opens the system screen that grants this package the write settings right; the result comes
     * back to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestType, int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app850641"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by which; the negative button lands in
     * the listeners' default branch, which drops the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and telephony for the ringtone type. Each failure shows its own toast; success starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setRingtoneFromTrack(int track, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev662530.app850641.R.layout.audio_main);
    }
    /**
     * The builder here is not filled from resources. The manager gets the resource ids and file
     * name in the intent, does the expansion and saves afterwards. The playlist object is handed
     * over through a static setter, not through the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio415228_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio415228/playlist_850641_662530_415228";

        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // Keep the current options after the playlist gets re-expanded
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Hand the playlist to the manager for expansion
        Audio415228_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID", R.array.Audio415228_track_files);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio415228_track_titles);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio415228_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio415228_track_types);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415228_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING error broadcast
        // arrives.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (playlistView == null) return;

        // The first call creates the adapter; later calls only swap its playlist, so the
        // RecyclerView keeps the same adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio415228));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // Scrolls back to the first fully visible row saved by savePlaybackState, or 0 when
            // none was saved.
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Start a requested autoplay once the playlist is shown
        if (playlist != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // If anything is playing, or this playlist is paused, the request is dropped without
            // playing. Either way it is consumed.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
                    boolean current = playlist.isSamePlaylist(currentlyPlayingPlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                        // Player is stopped or paused on another playlist, so play this one
                        playTrackAt((autoPlayTrack >= 0) ? autoPlayTrack : 0);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
                    boolean current = playlist.isSamePlaylist(currentlyPlayingPlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                        // Player is stopped or paused on another playlist, so play this one
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
        // expands the playlist on the latter.
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.action.LOAD", null, this,  Audio415228_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415228_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The current index is set before the playlist goes to the service, so the service
            // receives it already pointing at the chosen row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is looked up through the adapter. Without an adapter, an item or a bound
        // service, nothing is played.
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio415228.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind; otherwise the
            // controls are updated right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }
    private static String getAnalyticsEventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.action.SAVE", null,
                this,
                Audio415228_PlaylistManager.class);
        // The intent only names the file; the playlist object itself reaches the manager through
        // the static setter below.
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415228_playlist.json");

        // Hand the playlist to the manager for saving
        Audio415228_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Carries the service's position and state over to a newly loaded playlist and hands it to the service
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
            if (currentlyPlayingPlaylist != null) {
                // prepareComparison is called before isEqualTo. Both callers assign playlist =
                // newPlaylist first, so this compares the service's list with the new one; when
                // they are equal, the index search is skipped.
                Playlist.prepareComparison();
                if (!currentlyPlayingPlaylist.isEqualTo(playlist)) {
                    // When the service holds a different playlist, it is left untouched and the
                    // new one is not handed over.
                    if (!currentlyPlayingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the current position does not hold the playing item, find that item in the new playlist
                    int index = currentlyPlayingPlaylist.getCurrentIndex();
                    // The service's index is kept when it still holds the playing item. Otherwise
                    // the new playlist is searched by item, then by url; if the playing item sat
                    // at row 5 and is now at row 3, the search finds 3. An invalid result leaves
                    // the new playlist's index as it was.
                    if ((index == -1) ||
                            !AudioItem.areSame(currentlyPlayingPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentlyPlayingAudioItem = audioService.getCurrentItem();
                        if (currentlyPlayingAudioItem != null) {
                            index = newPlaylist.indexOf(currentlyPlayingAudioItem);

                            if (index == -1) {
                                // Try to find by URI
                                index = newPlaylist.indexOf(currentlyPlayingAudioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state and then becomes the
                // service's playlist; when the service had no playlist, it is handed over
                // directly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // wasPlaying is worked out before playlist is replaced: true when the service has
                // no playlist or holds the same one as the old playlist. It is set only while
                // audioService is non-null, so the hand-off below never uses a null service.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
                    wasPlaying = ((currentlyPlayingPlaylist == null) ? true :
                            currentlyPlayingPlaylist.isSamePlaylist(playlist));
                }

                // Remember repeat and shuffle mode so the loaded playlist keeps them
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The modes read from preferences are put on the loaded playlist, so a stored
                // playlist cannot override the user's current settings.
                Playlist newPlaylist = Audio415228_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again through the manager right away.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();

                    // Start the progress blinker if we are paused
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Nothing was loaded, so the playlist is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
                    wasPlaying = ((currentlyPlayingPlaylist == null) ? true :
                            currentlyPlayingPlaylist.isSamePlaylist(playlist));
                }

                // Remember repeat and shuffle mode so the expanded playlist keeps them
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio415228_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save here: the expand intent already asked the manager to save after
                    // expanding.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager supplied no playlist.
                stopRefreshAnimation();

            }
            else if ("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.mivorio.dev662530.app850641.Audio415228.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String error = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra must be a PlaylistStatus constant name, since Enum.valueOf
                    // throws otherwise. Only ERROR_EXPANDING has an effect: it stops the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback of another playlist never moves these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED".equals (intentAction)) {
                String state = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; it is parsed once for each
                // comparison.
                boolean playing = (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                boolean initializing = (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing);
                boolean activityStopped = (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped);
                // Preparing: show the now playing text and the pause button, stop blinking, and
                // reset the progress to 0:00.
                if (initializing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                } else {
                    boolean paused = (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused);
                    if (playing) {
                        // Playing: refreshPlayerControls also starts a new one-second progress
                        // polling chain.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    } else if (paused) {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    } else if (activityStopped) {
                        // Stopped: the seek bar may have been dropped in onStop, so it is looked
                        // up again before being reset. A real title is blanked, while the no_track
                        // text stays.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                }
                // Rows are redrawn after any state change so the playing row's marking follows the
                // player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED".equals (intentAction)) {
                // Position updates are skipped while seekBar is null.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev662530.app850641.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (intentAction)) {
                String newStatusText = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the player is stopped
                // and the title currently shows something other than no_track.
                if ((newStatusText == null) || (newStatusText.length() == 0)) {
                    newStatusText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                }
                setTrackTitle(newStatusText);
            } else if ("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev662530.app850641.broadcast.ERROR".equals (intentAction)) {
                // An error message replaces the track title; a null message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    private String buildListeningText(AudioItem audioItem) {
        // Details go in parentheses after the title in album, artist, year order: title Song with
        // album Live and artist Band gives Song (Live, Band). A remote item's url is appended
        // after a space, and the result is always wrapped in listening_to.
        String title = "";
        if (audioItem != null) {
            String audioItemTitle = audioItem.title;
            if ((audioItemTitle != null) && (audioItemTitle.length() > 0)) {
                final String album = audioItem.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                final String artist = audioItem.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                final String year = audioItem.year;
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    audioItemTitle = audioItemTitle + " (";
                    if (hasAlbum) {
                        audioItemTitle += album;
                        if (hasArtist) {
                            audioItemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            audioItemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        audioItemTitle += artist;
                        if (hasYear) {
                            audioItemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        audioItemTitle += year;
                    }
                    audioItemTitle += ")";
                }
                title = audioItemTitle;
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
            } else {
                // Without a title the url stands in; with neither, an empty string is wrapped.
                final String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    title = audioItem.url;
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps RingtoneManager types to display names; any other type throws
        // IllegalArgumentException.
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: "  + ringtoneType);
            }
        }
        return getString(resId);
    }
    private boolean canWriteSettings() {
        // Before Android M there is no separate write settings right, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is assumed to have telephony; otherwise
        // PHONE_TYPE_NONE means no phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. getString returns SEQUENTIAL when nothing is stored, so the
        // playlist and service fallbacks run only when getPrefs returns null. A stored name that
        // is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(prefMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, with OFF as the default when nothing is stored.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefModeAsString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(prefModeAsString);
        }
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
    private SharedPreferences getPrefs() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
        // getPreferences file that holds the list position.
        return getSharedPreferences("com.mivorio.dev662530.app850641.AudioActivity", MODE_PRIVATE);
    }
    private void showToast(String text) {
        // One Toast is reused, so rapid taps replace the shown text instead of queueing new
        // toasts; empty text is ignored.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on both this activity's playlist and the service's. The service's list is
        // not shuffled again when it already has the same order as this playlist, which covers the
        // case where both are one instance already shuffled above.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!currentPlaylist.hasSameOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the new mode to storage before returning.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the repeat mode through its setter and the local playlist as a field;
        // the mode is then persisted so getRepeatMode returns it later.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void startRefreshAnimation() {
        // With the menu item present, its action view is expanded as the refresh spinner and the
        // pending flag is cleared; otherwise the flag waits for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Start it once the menu item exists
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        // The pending flag is always cleared, so a stopped refresh is not restarted by a later
        // menu creation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the plain icon in activeColor, while
        // OFF and unknown modes use the plain icon in inactiveColor.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints the current drawable; the other modes also reset the drawable to
        // the shuffle icon.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean startedPlaying) {
        // Exactly one of play and pause is visible: pause only when playback started and the
        // service is playing this playlist, play otherwise.
        boolean isPlaying = startedPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void applyToolbarTheme(int toolbarTextColor) {
        // A value of -1 means take the primary text color of the toolbar theme; otherwise the
        // given color is used. The inactive color becomes the theme's secondary text color, or
        // stays equal to the active color when no toolbar theme resolves. Shuffle and repeat start
        // in the inactive color, the other controls in the active one.
        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrap(this, toolbarThemeId));
            }
        } else {
            this.activeColor = toolbarTextColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrap(this, toolbarThemeId), this.activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }
    private void refreshPlayerControls() {
        // The seek bar is looked up again on every call, which restores it after onStop. When this
        // playlist is not the one playing, the controls go idle: disabled bar, 0:00 times, the
        // no_track title and the play button.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // With a track, the bar's maximum and the total time come from the duration, with
                // -1 shown as 0:00. The title is taken from the service only when none is shown
                // yet.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String seekPositionText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekPositionText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        seekPositionText = "0:00";
                    }
                    setCurrentTimeText(seekPositionText);

                    seekPosition = audioService.getDuration();
                    String duration = (seekPosition != -1) ? TimeFormat.format(seekPosition) : "0:00";
                    setTotalTimeText(duration);

                    // Keep updating the progress while playing
                    if (audioService.isPlaying()) {
                        // Starts the polling chain that progressRunnable continues while playback
                        // lasts.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Prevent old position from showing up on a new audio track
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags and only while this playlist plays; the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {  }

                    @Override
                    public void onStopTrackingTouch(
                            SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, with the
            // playback state name and current index, into the activity's own preferences that
            // refreshPlaylistView reads.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != -1) ? index : 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private boolean isPlayingThisPlaylist() {
        // True only when the service and the playlist both exist and the service's playlist
        // isSamePlaylist as this one; most control updates depend on this test.
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(currentlyPlayingPlaylist)) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    private void stopBlinking() {
        // Makes the time visible again so it is not left hidden in the middle of a blink.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String uri) {
        // True only with a bound cache service, a non-empty uri, and an existing file at that
        // uri's cache path.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * doInBackground uses activity without a check, so the field must be assigned before execute.
     * It returns whether any cache entry changed, so onPostExecute redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio415228 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // isAvailable decides whether cached files may be used, and isConnected decides
                // whether queued downloads may start.
                boolean allowCacheUse = NetworkChecks.isAvailable();
                boolean allowDownload = NetworkChecks.isConnected();

                // With a service, each tracked entry is checked against its file, queued downloads
                // are started, and tracks that claim to be playing but are not the current one
                // become STOPPED; the current track mirrors the player. Without a service, only
                // the file check runs.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, comparing with AudioItem.empty() makes
                    // foundCurrentTrack false for every row.
                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on each row, so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0, size = activity.playlist.size(); (i < size) && (!isCancelled()); ++i) {
                        AudioItem nextTrack = activity.playlist.getItem(i);
                        if (nextTrack != null) {
                            String url = nextTrack.url;
                            boolean foundCurrentTrack = nextTrack.isSameAs(currentTrack);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached entry whose file is missing, or whose cache use is not
                                // allowed, is marked not downloaded. A DOWNLOADED entry without
                                // the cached flag becomes downloaded if its file exists and is
                                // reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(allowCacheUse && activity.cacheFileExists(cacheItem.fileName))) {
                                        // The cached file is gone -- correct the status
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCacheUse && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the CacheItem fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Start downloading queued tracks if downloads are allowed
                                if (allowDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (nextTrack.isDownloadable() && !nextTrack.type.isLiveStream()) {
                                        activity.audioCacheService.download(nextTrack.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingThisPlaylist || !foundCurrentTrack)) {
                                    // The track is no longer playing
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the player's state on the current track
                            if (isPlayingThisPlaylist && foundCurrentTrack) {
                                // The current track becomes STREAMING or PLAYING while playing and
                                // PAUSED when paused; a stopped player leaves its status
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, size = activity.playlist.size(); (i < size) && (!isCancelled()); ++i) {
                        AudioItem nextTrack = activity.playlist.getItem(i);
                        if (nextTrack != null) {
                            String url = nextTrack.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is available is skipped here and
                                    // does not count as a change.
                                    if (allowCacheUse && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCacheUse && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object changedResult) {
            Boolean changed = (Boolean) changedResult;
            // Rows are redrawn only after an uncancelled run that changed something, and only
            // while the list view exists.
            if (!isCancelled() && changed && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }
}
