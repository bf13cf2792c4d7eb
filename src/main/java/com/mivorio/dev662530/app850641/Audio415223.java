/*
 * Runs an audio playlist screen. Tracks are shown in a RecyclerView through PlaylistAdapter, and
 * commands go to AudioService as started-service intents, while a binding to the same service
 * supplies position, duration and state. A non-expandable playlist is built directly from resource
 * arrays. An expandable one comes from Audio415223_PlaylistManager, which loads, expands and saves
 * it and answers through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver
 * keeps the seek bar, times, title and play/pause buttons in step, but only while the service
 * holds this activity's playlist. Shuffle and repeat choices persist in SharedPreferences and are
 * pushed to both the playlist and the service.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows. refreshAdapter passes this instance to
 * PlaylistAdapter three times, once for each role.
 */
public class Audio415223 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Index handed to AudioStrings.getTitle to build fallback share text when no track text is
     * available. Nothing in this class assigns it, so it stays at -1 unless other code changes the
     * package-visible field.
     */
    int sharingIndex = -1;

    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu then starts the animation once the item is found. It is saved and
     * restored so a deferred request survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true only on the paths
     * where the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) is meant to be shown. The dialog's OK button or
     * cancel clears it. It is saved so a recreated activity can refill the dialog in
     * onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog reapplies it with a posted scrollTo. showTrackInfo resets
     * it to 0 for new content.
     */
    int trackInfoScrollY;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * prompt or the system settings screen is open; -1 means nothing is pending. Every exit path
     * resets both fields together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private Toast toast = null;

    private boolean playlistExpandable;

    /**
     * Field values shown by the track info dialog. A null or empty value hides that field's
     * heading, separator line and text view in onPrepareDialog. All six are saved and restored
     * with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * Parcelable, so a recreated activity can prepare dialog 3 again and restart the fetch. It is
     * cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose last metadata query returned no result. hasChangedUrl compares against it
     * so that another info request for the same stream skips the query and shows empty info
     * straight away. It is saved across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * Set in onRetainCustomNonConfigurationInstance while a configuration change keeps the
     * instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh item of the current options menu, or null when the menu has not been built yet or
     * the item was removed. startRefreshAnimation and stopRefreshAnimation expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Auto-play requests that wait until both a bound service and a playlist exist.
     * autoPlayTrackIndex comes from the AutoPlayTrack intent extra, with -1 meaning none.
     * autoPlayPending asks for track 0. onServiceConnected or refreshAdapter consumes them,
     * whichever first runs with both in place.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * Tint for play, pause, previous and next, the title and both time labels. applyToolbarColors
     * replaces this initial value with the toolbar theme's primary text color or with a title
     * color from the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state. It is derived from the
     * toolbar theme, with the accent color as fallback.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Swatch color last applied as the background of the music controls panel.
     */
    private int toolbarColor;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio415223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequestedFlag stops onStart from issuing a second bindService while a bind
     * is already in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequestedFlag = false;

    /**
     * Content view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its children,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Each flag gates both adding its context-menu entry and acting on that entry in
     * onContextItemSelected. All four start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Keeps the share action in the options menu and forces it into the action bar; when false,
     * the item is removed.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Tracks whether cacheConnection currently holds AudioCacheService.
     */
    private boolean cacheBound;

    /**
     * Views looked up lazily by the setText helpers and kept for later calls. blinkVisible is the
     * state the blink timer applies on its next tick.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. That is why dialog changes requested from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private SeekBar seekBar;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Last text passed to setTrackTitle. It is saved and restored, and it is compared with the
     * no_track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Bound service instance, or null before binding. onDestroy also nulls it. Most commands check
     * it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts only reach receivers in this process. All three receivers are registered
     * through it in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Connection to AudioService. The binder is a ServiceBinder that exposes the service through
     * serviceRef, and the null checks below allow for that reference yielding null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Runs before the playlist hand-off below. If the service is not yet holding this
            // playlist, the controls show the idle state, and a later broadcast or refresh updates
            // them.
            refreshPlaybackUi();

            // A paused session of this playlist makes the elapsed time blink, matching what the
            // Paused state broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service receives this playlist parked at the start with auto-start
                    // off, so binding alone does not begin playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else {
                        // Switch to the service's instance of the same playlist
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's own object means index and order changes made
                            // by the service are seen directly by this activity and by the
                            // adapter, which is switched to the same object.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A track index from the launching intent takes precedence over the generic
                    // pending flag. Both are cleared afterwards so auto-play happens only once per
                    // launch.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators show the modes persisted in preferences, which getPlaylistMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat as the service's
     * current cache file and merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio415223_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Disconnecting also drops the playlistLoadTask reference along with the cache
            // service.
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible to show that playback is
     * paused. It does nothing until that view has been looked up. stopBlinking stops the timer and
     * leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Playlist playlist;

    private AudioCacheApi playlistLoadTask;

    /**
     * Polls the service once per second while playback runs. It reschedules itself only while
     * isPlaying() is true, so a pause ends the loop. refreshPlaybackUi starts it again when
     * playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // -1 means there is no playback position
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    // Here the progress is set to -1. ProgressBar clamps values below its minimum,
                    // so the bar shows zero, which matches the 0:00 label.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The delay of 1000 ms gives one update per second. Posting through the seek bar
                // runs the callback on the UI thread.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Returns false when no cache service is bound or the name is null or empty. Otherwise the
     * service maps the name to a full path and the file's existence on disk decides. It takes the
     * activity explicitly because CacheSyncTask reaches the fields through its activity reference.
     */
    private static boolean cacheFileExists(Audio415223 activity, String cachePath) {
        if (activity.audioCacheService == null || cachePath == null || cachePath.length() <= 0)
            return (false);

        return (new File(activity.audioCacheService.getCachePath(cachePath)).exists());
    }

    /**
     * Always yields "audio_event": "Audio" lowercased plus "_event".
     */
    private static String buildAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Order matters here. The controls are inflated and wired first, then the list is set up.
     * After that the saved dialog and menu state is restored and the auto-play extra is read. Only
     * then is the playlist sourced, because loadPlaylist's max age depends on the restored
     * track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio415223_activity_title);

        // The control panel is a ViewStub inflated here. setInflatedId(NO_ID) leaves the inflated
        // root with whatever id its layout declares instead of overriding it.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);

            musicControls.setInflatedId(View.NO_ID);

            View panel = musicControls.inflate();

            if (panel == null)
                musicControls.setVisibility(View.GONE);
        }


        // Buttons are looked up only if not already cached, and each null check lets a layout
        // without that button still work.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, which skips a full layout of the view on item updates.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // A saved pending item counts as restoring track info, because dialog 3 will be prepared
        // again and restart the fetch. That flag later switches the playlist load to a max age of
        // 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            // The key string is kept exactly as it is written here; onSaveInstanceState writes
            // lastFailedUrl under the same key.
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null)
                restoringTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved title straight away keeps it visible until the service reports
            // its own now-playing text.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 is the default when the launching intent carries no AutoPlayTrack extra.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Pending auto-play of track 0 always starts off here; only an explicit track index from
        // the intent can trigger auto-play.
        this.autoPlayPending = false;

        // If the manager is already loading or expanding, this instance just waits for its
        // broadcast. Otherwise it decides how to source the playlist.
        if (!Audio415223_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs the manager is decided from the track types and files
            // resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio415223_track_types, R.array.Audio415223_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // The max age is 86400000 ms, which is 24 hours, in the normal case. It is 0 when
                // the track info dialog is showing or being restored. For example, after a
                // rotation with dialog 2 open, loadPlaylist(0) is sent.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays. It gets the persisted shuffle and repeat modes and is attached to the
                // adapter at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio415223/playlist_850641_662530_415223";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Audio415223_track_files,
                        R.array.Audio415223_track_titles,
                        R.array.Audio415223_track_descriptions,
                        R.array.Audio415223_track_types);
                tracksExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                this.playlist = tracksExpander.build();

                this.refreshAdapter();
            }
        }
        else {
            // Only on a fresh start. After recreation, the flags restored from the bundle are
            // kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio415223_track_types, R.array.Audio415223_track_files);
            }

            // An expansion already in progress shows the refresh animation. If the menu is not
            // built yet, startRefreshAnimation records progressWhenReady so the animation starts
            // later.
            if (Audio415223_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Set the media controls to affect the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is captured once here; nothing below updates it on later rotation changes.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // Passing -1 makes applyToolbarColors take its colors from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * With -1, the accent becomes the toolbar theme's primary text color, or keeps its current
     * value if the theme attribute resolves to 0. Any other value is used as the accent directly.
     * The secondary color is then derived from the theme, with the accent as fallback.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrap(this, toolbarTheme));
                this.accentColor = color;
            }
        }
        else {
            this.accentColor = color;
        }

        // Starting from the accent gives the secondary color a value even when the toolbar theme
        // attribute is missing.
        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrap(this, toolbarTheme), this.accentColor);

        // Play, pause, previous, next, the title and both time labels get the accent tint. Only
        // the shuffle and repeat indicators get the secondary tint, which marks their off state.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.accentColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.accentColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.accentColor);
    }

    /**
     * A swatch value of -1 means no swatch color, so the controls background is left unchanged.
     * The title color is applied in every case, and -1 there falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        this.applyToolbarColors(titleColor);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. If the permission is held, the sound is set at once. Otherwise
     * it is requested, after a rationale dialog when the platform asks for one. The sound type
     * doubles as the permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back
     * to ringtone, notification and alarm.
     */
    private void setAsSoundWithPermission(int type, int index) {
        // Writing the sound file needs external storage access
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // showConfirmDialog sends both OK and Cancel to this listener. Any button
                        // other than the positive one drops the pending request.
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending type as the request code. It equals the
                                // type argument because both were set just above.
                                ActivityCompat.requestPermissions(Audio415223.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio415223.this.pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // 1 is ringtone, 2 notification and 3 alarm. Any other value sets nothing but still
            // clears the pending state.
            switch (type) {
                case 1:
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and, for ringtones, that the device has
     * telephony. Each failure ends with its own toast. On success the item, the playlist folder
     * and the RingtoneManager type go to SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;

                if (item != null) {
                    // A live stream has no file that could be installed as a sound, so it is
                    // refused with the sound type named in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need telephony. hasTelephony treats a missing TelephonyManager as
                    // having it.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService reports back with RINGTONE_SET or ERROR broadcasts, which
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display label. Alarm is checked first; ringtone and
     * notification go through the switch. Any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Starts the playlist manager's LOAD action for Audio415223_playlist.json and passes the max
     * age through unchanged. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.action.LOAD", null, this, Audio415223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415223_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * From Android M (API 23), writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite. Earlier versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this));
        return (true);
    }

    /**
     * Remembers the type and track, then offers to open the system screen for managing
     * write-settings access for this package, using request code 50. onActivityResult resumes from
     * there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Ask the user to allow access to the system settings
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app850641"));
                        Audio415223.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * For request code 50, the permission itself is rechecked rather than the result code, since
     * that screen is left with the back key. If granted, the flow continues into the
     * storage-permission step. For example, an alarm request for track 4 stores (3, 4), and after
     * the grant setAsSoundWithPermission(3, 4) runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // returning from the write settings screen
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1)
                    this.setAsSoundWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the sound types set in setAsSoundWithPermission. An empty grantResults
     * array, as happens when the request is interrupted, is treated as a denial. The pending state
     * is cleared after every result, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the parent screen can be reached is delegated to the shared helper, with "material"
     * as its argument.
     */
    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    /**
     * Names of the activity classes that count as parents, taken from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (this.getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (position < 0)
            return;

        this.playTrack(position);
        buildAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                // Play hands the playlist to the service again and starts at the playlist's
                // current index, or at 0 when there is no playlist. Player type 0 is sent
                // explicitly.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio415223.this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio415223.this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, Audio415223.this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;

            // If the service is playing another playlist or none, previous and next only move this
            // playlist's current index and redraw the rows; they do not start playback.
            case R.id.prev:
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, Audio415223.this, this.audioService.getClass());
                    this.startService(intent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, Audio415223.this, this.audioService.getClass());
                    this.startService(intent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // describing the new state.
            case R.id.indicator_shuffle:
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;

            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Each entry's item id is the track position and its group id selects the action, which
     * onContextItemSelected decodes: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4 share.
     * An invalid position adds no entries and no header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);

                // The header shows the track's title if available
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists, because the info fetch
                    // needs its URL and type.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, which matches the check setAsSound
                // makes later.
                if (this.ringtoneEnabled && this.hasTelephony())
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (this.notificationEnabled)
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (this.alarmEnabled)
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (this.shareEnabled)
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action. An item id of -1 means
     * the entry is not tied to a track, so it goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Removing dialog 2 makes the next info dialog a fresh one. Showing dialog 3 triggers the
        // fetch in onPrepareDialog, which reads pendingAudioItem.
        if (groupId == 6) {
            // track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    this.pendingAudioItem = audioItem;
                    this.removeDialog(2);
                    this.showDialog(3);
                }
            }
            return (true);
        }

        // The sound groups ask for the write-settings access first when it is missing. Otherwise
        // they go straight to the storage-permission step. Each is ignored when its enabling flag
        // is off.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings())
                        this.setAsSoundWithPermission(1, itemId);
                    else
                        this.requestWriteSettingsPermission(1, itemId);
                }
                return (true);
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings())
                        this.setAsSoundWithPermission(2, itemId);
                    else
                        this.requestWriteSettingsPermission(2, itemId);
                }
                return (true);
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings())
                        this.setAsSoundWithPermission(3, itemId);
                    else
                        this.requestWriteSettingsPermission(3, itemId);
                }
                return (true);
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The share text comes from buildListeningText. An empty result falls
                            // back to a title from AudioStrings for sharingIndex.
                            String text = this.buildListeningText(audioItem);
                            if (text.length() == 0)
                                text = this.getString(R.string.listening_to, AudioStrings.getTitle(this, this.sharingIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        this.startActivity(intent);
                }
                return (true);
            case 11:
                // cache and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse an earlier one with stale extras.
                        int requestId = IdGenerator.next();

                        Playlist cacheTaskPlaylist = this.playlist;

                        String title = audioItem.title;
                        // Cache-and-play builds a PLAY intent for this track and playlist, to be
                        // fired once the download finishes. It carries the playlist id, the
                        // manager's action prefix, the title if non-empty, and a PendingIntent for
                        // the manager's load intent for the same playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                        if (cacheTaskPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_ID", cacheTaskPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_MANAGER_PREFIX", Audio415223_PlaylistManager.actionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TITLE", title);

                        Intent playlistLoadIntent = Audio415223_PlaylistManager.createLoadIntent(this, "Audio415223_playlist.json");
                        playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent cachePendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        // With a bound cache service, the download starts directly. Otherwise a
                        // DOWNLOAD intent starts the service with the same autoplay PendingIntent.
                        if (cachePendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.url, false, true, cachePendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT", cachePendingIntent);
                                this.startService(cacheIntent);
                            }

                            buildAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return (true);
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return (true);
                    }
                }
                return (true);
            // Download only: the same checks as cache-and-play (downloadable and not a live
            // stream), but with autoplay false and no PendingIntent.
            case 12:
                // download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                return (true);
            // Cancelling needs the bound service. Unlike download and delete, there is no
            // intent-based path.
            case 13:
                // cancel download
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                        this.audioCacheService.cancelDownload(audioItem.url);
                }
                return (true);
            // Groups 14 and 15 both simply play the track.
            case 14:
            case 15:
                this.playTrack(itemId);
                buildAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return (true);
            case 16:
                // Only works if the clicked track is the current track of this playlist
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        // Parking the service at start with auto-start off before pausing, as
                        // other commands do.
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Audio415223.this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                return (true);
            case 17:
                // Only works if the clicked track is the current track of this playlist
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Audio415223.this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                return (true);
            // If the track is the current one of this playlist in the service, the service seeks
            // to 0 and the cached progress is zeroed. For any other track only the cached progress
            // is zeroed, which needs the cache service. The rows are redrawn only when something
            // changed.
            case 18:
                // back to the beginning of the track
                boolean changedProgress = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changedProgress = true;
                    }
                    else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changedProgress = true;
                        }
                    }

                    if (changedProgress) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return (true);
                        }
                    }
                }
                return (true);
            // Deletes the track's cached file, either through the bound service or with a DELETE
            // intent when it is not bound.
            case 19:
                // remove from cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(audioItem.url);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
                            this.startService(cacheIntent);
                        }
                    }
                }
                return (true);
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The share item is kept and forced into the action bar only when shareMenuEnabled is set. The
     * refresh item is kept only when needRefreshAction is set, and a deferred animation request
     * starts once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // An expandable playlist needs a refresh action
        if (this.needRefreshAction) {
            // Keeping this reference lets startRefreshAnimation expand the item later, for example
            // when an expansion begins after the menu was built.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
                this.startRefreshAnimation();
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields every time it is shown, so the same
        // dialog object can display new content.
        if (id == 2) {
            // Each optional field hides its heading, separator and text view when empty, so the
            // dialog shows only what is known. The title falls back to the track_has_no_title
            // string.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out and its
                            // content has a height to scroll within; an earlier scrollTo would be
                            // clamped.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio415223.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) { // fetching track info
            // Dialog 3 starts the fetch for pendingAudioItem. The result always ends in
            // showTrackInfo, which dismisses this dialog and shows dialog 2.
            final AudioItem audioItem = this.pendingAudioItem;

            if (audioItem != null) {
                // For a live stream, stream metadata is queried unless the same URL failed last
                // time. A null result records the URL in lastFailedUrl and shows empty info, so
                // repeated requests for a stream without metadata skip the query.
                if (audioItem.type.isLiveStream()) {
                    if (this.hasChangedUrl(audioItem.url)) {
                        this.pendingAudioItem = audioItem;
                        FileChooserListener shoutcastListener = new FileChooserListener() {
                            @Override
                            public void onError(String url, int code) {
                            }

                            @Override
                            public void onResult(ShoutcastInfo info) {
                                if (info == null) {
                                    // remember the stream so it isn't queried again
                                    Audio415223.this.lastFailedUrl = audioItem.url;
                                    info = ShoutcastInfo.empty();
                                }
                                Audio415223.this.showTrackInfo(audioItem, info);
                            }
                        };
                        ArtworkLoadTask shoutcastTask = new ArtworkLoadTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                    }
                    else {
                        // the last query for this stream failed
                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Other tracks have their tags read through Audio415223TrackInfoHandler:
                    // bundled assets through an AssetFileDescriptor, anything else by URL.
                    this.pendingAudioItem = audioItem;
                    TrackInfoListener trackInfoListener = new Audio415223TrackInfoHandler(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String url = audioItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is folder/url when the playlist has a non-empty
                            // folder, otherwise just url. For example, folder "sounds" and url
                            // "a.mp3" give "sounds/a.mp3".
                            String assetFile = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFile)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and empty
                            // info is shown, which still dismisses the progress dialog and opens
                            // dialog 2.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingAudioItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio415223.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    MetadataFetchTask nowPlayingTask = new MetadataFetchTask(trackInfoListener);
                    this.trackInfoTask = nowPlayingTask;
                    nowPlayingTask.execute(new String[]{audioItem.url});
                }
            }
            else {
                // There is no pending track info request
                if (this.handler != null) {
                    // Dialog 3 can be prepared again after recreation with no pending item; it
                    // removes itself in a posted runnable, after this prepare call returns.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio415223.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumping to the current track needs the service to hold this playlist and to have
                // a current track; otherwise a toast says there is none.
                if (this.isPlayingThisPlaylist() && this.audioService.hasCurrentTrack())
                    this.recyclerView.scrollToPosition(this.playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshAdapter can scroll back to
            // it when the expanded playlist arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                buildAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, Audio415223.this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            // The service's now-playing text is preferred, skipping the no_track placeholder,
            // followed by the URL of a remote track. Without a current service track, the text is
            // built from the playlist's current item. For example, text "Song" with remote URL u
            // gives listening_to("Song") followed by " u".
            case R.id.share:
                String current_string = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track)))
                        current_string = this.getString(R.string.listening_to, currentTitle);
                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (current_string.length() > 0)
                            current_string += " ";
                        current_string += currentAudioItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    current_string = this.buildListeningText(currentItem);
                }

                if (current_string.length() == 0)
                    current_string = this.getString(R.string.listening_to, AudioStrings.getTitle(this, this.sharingIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, current_string);
                this.startActivity(intent);

                handled = true;
                break;
            // The repeat menu items count as handled only when a playlist exists; otherwise they
            // fall through to super.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return (true);
            return (false);
        }

        return (true);
    }

    /**
     * Checks the submenu items that match the persisted shuffle and repeat modes, so the menu
     * reflects the stored settings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem setMode = shuffleSubMenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (setMode != null)
                    setMode.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
                int menuRepeatMode = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case OFF:
                        menuRepeatMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuRepeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuRepeatMode = R.id.repeat_mode_all;
                        break;
                }

                MenuItem setMode = repeatSubMenu.findItem(menuRepeatMode);
                if (setMode != null)
                    setMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Everything onCreate restores is written here, including the pending info item, the dialog
     * text, the menu flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * For expandable playlists, returning to the screen re-syncs with the manager. An EXPANDED
     * status triggers expandPlaylist, a SAVED status reloads with a 24-hour max age, and any other
     * status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio415223_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving the scroll position and playback details on every pause lets refreshAdapter restore
     * the list position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Builds the title, then an optional parenthesised list of album, artist and year, then the
     * URL for remote items. With no title, just the URL is used. For example, title "Blue" with no
     * album, artist "X" and year "1999" on a local item gives "Blue (X, 1999)". The result is
     * always wrapped in the listening_to string, and a null item gives an empty argument.
     */
    private String buildListeningText(AudioItem audioItem) {
        Context context = this;

        String needText = "";
        if (audioItem != null) {
            String name = "";
            if (audioItem.title != null && audioItem.title.length() > 0) {
                name = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showAlbum || showArtist || showYear) {
                    name += " (";
                    if (showAlbum) {
                        name += album;
                        if (showArtist)
                            name += ", " + artist;
                        if (showYear)
                            name += ", " + year;
                    }
                    else {
                        if (showArtist) {
                            name += artist;
                            if (showYear)
                                name += ", " + year;
                        }
                        else if (showYear) {
                            name += year;
                        }
                    }
                    name += ")";
                }

                if (audioItem.isRemote()) {
                    if (name.length() > 0)
                        name += " ";
                    name += audioItem.url;
                }
            }
            else {
                if (audioItem.url != null) {
                    if (audioItem.url.length() > 0)
                        name = audioItem.url;
                }
            }

            needText = name;
        }

        return (context.getString(R.string.listening_to, needText));
    }

    /**
     * Compares playlist identity only, through isSamePlaylist. A paused or stopped service that
     * holds this playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null || this.playlist == null)
            return (false);

        return (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Devices without telephony report PHONE_TYPE_NONE. A missing TelephonyManager is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records
     * progressWhenReady so onCreateOptionsMenu starts the animation once the item is found.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        this.progressWhenReady = this.refreshMenuItem == null;
    }

    /**
     * Collapses the action view and clears any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressWhenReady = false;
    }

    /**
     * True for a non-null URL that differs from the last failed one. A null URL gives false.
     */
    private boolean hasChangedUrl(String newUrl) {
        if (newUrl != null && !newUrl.equals(this.lastFailedUrl))
            return (true);

        return (false);
    }

    /**
     * Looks the seek bar up again, because onStop nulls it. Without this playlist in the service
     * it shows the idle state. Otherwise it shows the service's duration, position and title,
     * installs the seek listener and starts the one-second poll while playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                // Seeking is only enabled when this playlist is playing
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(this.getString(R.string.no_track));

                this.stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            // Seeking is enabled only on this path, where the service holds this playlist.
            this.seekBar.setEnabled(true);

            if (this.audioService.hasCurrentTrack()) {
                int totalDuration = this.audioService.getDuration();

                this.seekBar.setMax(totalDuration);

                // The title is overwritten only when titleView was dropped (playTrack and onStop
                // null it), when no title is known, or when the title is the no_track placeholder.
                // This keeps an error message set by a broadcast from being replaced.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int currentPosition = this.audioService.getPosition();

                // -1 means there is no playback position
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = this.audioService.getDuration();

                if (duration != -1)
                    setTotalTimeText(TimeFormat.format(duration));
                else
                    setTotalTimeText("0:00");

                if (this.audioService.isPlaying())
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
            }
            else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only seek when the user moved the bar (and this playlist is playing)
                    if (fromUser && audioService != null) {
                        // The service seeks only while it holds this playlist. The time label
                        // follows the user's drag position.
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. A playing flag counts only while the service holds
     * this playlist, so playback of another playlist shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing &= this.isPlayingThisPlaylist();

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (playing)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (playing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE service
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.action.SAVE", null, this, Audio415223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415223_playlist.json");
        Audio415223_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playback state and
     * current index, in this activity's private preferences. commit() writes synchronously.
     * refreshAdapter later scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION)
                firstCompletelyVisibleItem = 0;

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll position and consumes any auto-play request if the service is bound. Auto-play starts
     * only when the service is stopped, or paused on a different playlist, so it never interrupts
     * this playlist's session. An index request is cleared even when it did not start playback.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio415223);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean sameAsLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // For example, if the service is paused on this same playlist, nothing plays, but
                // the request is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsLoaded))
                    playTrack(this.autoPlayTrackIndex);

                this.autoPlayTrackIndex = -1;
            }
            else if (this.autoPlayPending) {
                boolean sameAsLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsLoaded))
                    playTrack(0);
            }
            else {
                return;
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Marks the index as current and takes the item from the adapter. Only when the item exists
     * and a service is bound does it send PLAY for that index. If the binding has not completed
     * yet, it binds again with the play intent; otherwise it refreshes the UI directly.
     */
    private void playTrack(int index) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio415223.this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", index);

            this.startService(intent);

            // Nulling titleView makes refreshPlaybackUi replace the title with the service's
            // now-playing text.
            this.titleView = null;

            if (!this.serviceBound) {
                this.bindRequestedFlag = true;
                // Flag value 1 is Context.BIND_AUTO_CREATE. onServiceConnected then refreshes the
                // UI.
                Audio415223.this.bindService(intent, this.serviceConnection, 0x0001);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    // These settings belong in SharedPreferences
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Shared preferences file holding the persisted shuffle and repeat modes under PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev662530.app850641.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The persisted value wins, with OFF as the default. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException. The playlist, then service, then OFF
     * fallback runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return (repeatMode);
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (playlistMode == null) {
            if (this.playlist != null)
                playlistMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                playlistMode = this.audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (playlistMode);
    }

    // Only used when the playlist is expandable
    private void expandPlaylist() {
        // Hands the manager a playlist built from an expander with the storage key and the current
        // modes but no resource arrays. The intent then gives the four array resource ids and asks
        // for a save after expanding. The manager answers with PLAYLIST_EXPANDED or ERROR, and
        // both stop the refresh animation started here.
        Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio415223_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio415223/playlist_850641_662530_415223";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio415223_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID", R.array.Audio415223_track_files);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio415223_track_titles);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio415223_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio415223_track_types);
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415223_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Clears the fetch state at once. Then, on the UI thread, it dismisses dialog 3 and shows
     * dialog 2. With no metadata (null, or the same object as ShoutcastInfo.empty()), the title is
     * just the track title. Otherwise the stream title follows after a blank line, and status,
     * listener counts and bitrate fill the stream section. Artist, album and year are blanked; the
     * description comes from the track.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutCast) {
        this.trackInfoTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title;
                    String info = "";
                    if (shoutCast == null || shoutCast == ShoutcastInfo.empty()) {
                        title = audioItem.title;
                    }
                    else {
                        String newline = System.getProperty("line.separator");

                        if (shoutCast.getStreamTitle().length() > 0)
                            title = audioItem.title + newline + newline + shoutCast.getStreamTitle();
                        else
                            title = audioItem.title;

                        // A status of 0 reads as offline; any other value reads as online.
                        info =
                                Audio415223.this.getString(shoutCast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newline +
                                        Audio415223.this.getString(R.string.metadata_current_listeners, shoutCast.currentListeners, shoutCast.uniqueListeners) +
                                        newline +
                                        Audio415223.this.getString(R.string.metadata_peak_listeners, shoutCast.peakListeners) +
                                        newline +
                                        Audio415223.this.getString(R.string.metadata_max_listeners, shoutCast.maxListeners) +
                                        newline +
                                        Audio415223.this.getString(R.string.metadata_bitrate, shoutCast.bitrate);
                    }

                    Audio415223.this.trackInfoTitle = title;
                    Audio415223.this.trackInfoShoutcast = info;
                    Audio415223.this.trackInfoArtist = "";
                    Audio415223.this.trackInfoAlbum = "";
                    Audio415223.this.trackInfoYear = "";
                    Audio415223.this.trackInfoDescription = audioItem.description;
                    Audio415223.this.trackInfoScrollY = 0;

                    Audio415223.this.showingTrackInfo = true;
                    Audio415223.this.showDialog(2);

                    Audio415223.this.hasChangedUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Dialog 2 inflates a new trackInfoView every time it is created, which is why callers remove
     * it before showing it for a new track. Dialog 3 is an indeterminate spinner whose cancel
     * stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                Dialog track_info_dialog = builder.create();

                return track_info_dialog;
            }
            case 3: {
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch exists. The dialog is then removed, so
                        // the next request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            Audio415223.this.removeDialog(3);
                        }
                    }
                });
                return (pd);
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Binds to AudioService once, guarded by the two flags. It registers the three local receivers
     * that are not yet registered and refreshes the controls. onStop undoes each step, so
     * broadcasts reach this screen only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequestedFlag) {
            this.bindRequestedFlag = true;

            // The bind intent uses the START action with player type 0. Flag 1 is
            // Context.BIND_AUTO_CREATE, which creates the service if it is not running.
            Intent audioIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
            Audio415223.this.bindService(audioIntent, this.serviceConnection, 0x0001);
        }

        // Playback state, now-playing text, position, track change and error broadcasts are all
        // handled by AudioServiceReceiver.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }

        // Load, not-loaded, save, expand and error results from this screen's playlist manager,
        // with its own action prefix.
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }

        this.refreshPlaybackUi();
    }

    /**
     * Records the text in statusText even when no title view exists, so later comparisons and
     * saved state see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.titleView == null)
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(title);
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters the receivers and drops the seek bar and title
     * view references, which onStart and refreshPlaybackUi look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio415223_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService does not call onServiceDisconnected, so both flags are reset here;
        // otherwise onStart would skip binding next time.
        if (this.serviceBound) {
            Audio415223.this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequestedFlag = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        // Collapsing the action view here leaves no animation running while the screen is hidden.
        this.stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch still running and drops the pending item and service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingAudioItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets the mode on this playlist and reshuffles it when turning shuffle on. The service's
     * playlist gets the same mode and is reshuffled only when hasSameOrder is false, so a playlist
     * that already matches, such as the shared object adopted in onServiceConnected, is not
     * shuffled twice. The mode is persisted and the message shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon with the secondary tint. SHUFFLE keeps the current
     * drawable and applies the accent tint to show it is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode what) {
        boolean orig = false;
        ImageButton shuffleMode = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleMode != null) {
            switch (what) {
                case SEQUENTIAL:
                    shuffleMode.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    orig = true;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleMode.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleMode.setColorFilter(orig ? this.secondaryColor : this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, updates the indicator, persists the
     * choice and shows a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * OFF shows the repeat icon in the secondary tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, and both end with the accent tint applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode what) {
        boolean orig = false;
        ImageView repeatMode = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatMode != null) {
            switch (what) {
                case OFF:
                    repeatMode.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    orig = true;
                    break;
                case ONE_TRACK:
                    repeatMode.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatMode.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatMode.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatMode.setColorFilter(orig ? this.secondaryColor : this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reuses one Toast object, so quick repeated toggles replace the visible text instead of
     * queueing a new toast each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). Dismissing the dialog another way goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service's playlist differs from this one but is the same logical playlist, the
        // track the service is on is kept. If the old list's current index still holds the
        // service's current item, that index is reused; otherwise the item is looked up in the
        // loaded list by item and then by URL. For example, if the item moved from index 2 to
        // index 5, index 5 becomes current.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist existingPlaylist = this.audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepareComparison();
                if (!existingPlaylist.isEqualTo((Object) this.playlist)) {
                    // A service holding a different logical playlist is left untouched: nothing is
                    // handed over.
                    if (!existingPlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    int changeCurrent = existingPlaylist.getCurrentIndex();
                    if (changeCurrent == -1 || !AudioItem.areSame(existingPlaylist.getItem(changeCurrent), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            changeCurrent = loadedPlaylist.indexOf(currentItem);
                            if (changeCurrent == -1) {
                                changeCurrent = loadedPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            changeCurrent = -1;
                        }
                    }

                    // An index that is not valid for the loaded list, including -1, leaves its
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(changeCurrent))
                        loadedPlaylist.setCurrentIndex(changeCurrent);
                }

                // The loaded playlist takes the service's playback state, so savePlaylistState
                // records the state that is actually playing.
                loadedPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback from another
     * screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // refreshPlaybackUi restarts the one-second progress poll, and stopping the
                    // blink makes the elapsed time steady again.
                    case Playing:
                        Audio415223.this.refreshPlaybackUi();

                        Audio415223.this.updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // While preparing, the title shows the service's now-playing text, the pause
                    // button appears and the progress is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            Audio415223.this.setTrackTitle(title);
                        }

                        Audio415223.this.updatePlayPauseButtons(true);

                        Audio415223.this.stopBlinking();

                        if (Audio415223.this.seekBar != null)
                            Audio415223.this.seekBar.setProgress(0);

                        Audio415223.this.setCurrentTimeText("0:00");
                        break;

                    // When paused, the play button appears and the elapsed time starts blinking.
                    case Paused:
                        Audio415223.this.updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // The seek bar may have been dropped by onStop, so it is looked up again. The
                    // title is blanked unless it is still the no_track placeholder.
                    case Stopped:
                        if (Audio415223.this.seekBar == null)
                            Audio415223.this.seekBar = (SeekBar) Audio415223.this.findViewById(R.id.seekbar);

                        if (Audio415223.this.seekBar != null)
                            Audio415223.this.seekBar.setProgress(0);

                        Audio415223.this.setCurrentTimeText("0:00");

                        Audio415223.this.updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audio415223.this.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so per-track state shown in the list
                // follows playback.
                RecyclerView.Adapter recyclerAdapter = Audio415223.this.recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar reference is held.
                if (Audio415223.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev662530.app850641.extra.SEEK_POSITION", 0);

                    Audio415223.this.seekBar.setProgress(position);

                    Audio415223.this.setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String needText = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the service is stopped and a
                // real title is showing, the title is blanked instead of updated.
                if (needText == null || needText.length() == 0)
                    needText = Audio415223.this.getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    needText = "";
                Audio415223.this.setTrackTitle(needText);
            }
            else if ("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev662530.app850641.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    Audio415223.this.setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Loaded or expanded playlists replace this one, keep the persisted modes, and are synced into
     * the service and the adapter. A not-loaded result triggers an expansion from resources, and
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getAction();

            if ("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(what)) {
                // Computed before this.playlist is replaced. It is true when the service is bound
                // and either empty or holding the old playlist, and in that case the service
                // receives the new playlist too.
                boolean samePlaylist = Audio415223.this.audioService != null && (Audio415223.this.audioService.getPlaylist() == null || Audio415223.this.audioService.getPlaylist().isSamePlaylist(Audio415223.this.playlist));

                // The modes are read from preferences before the swap, so the new playlist keeps
                // the user's choices rather than those stored with it.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio415223_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio415223.this.playlist = loadedPlaylist;
                    Audio415223.this.playlist.repeatMode = savedRepeatMode;
                    Audio415223.this.playlist.shuffleMode = savedShuffleMode;

                    Audio415223.this.syncServicePlaylist(Audio415223.this.playlist);

                    Audio415223.this.refreshAdapter();

                    Audio415223.this.updateShuffleIndicator(Audio415223.this.getPlaylistMode());
                    Audio415223.this.updateRepeatIndicator(Audio415223.this.getRepeatMode());

                    // The loaded playlist is saved back through the manager after syncing.
                    Audio415223.this.savePlaylist();

                    if (samePlaylist) {
                        Audio415223.this.audioService.setPlaylist(Audio415223.this.playlist);
                        Audio415223.this.audioService.startIndex = 0;
                    }

                    Audio415223.this.refreshPlaybackUi();

                    // A paused session of this playlist resumes blinking after the reload, as
                    // onServiceConnected does.
                    if (Audio415223.this.audioService != null && Audio415223.this.isPlayingThisPlaylist() && Audio415223.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(what)) {
                // With no stored playlist to load, the playlist is built from the resource arrays
                // instead.
                Audio415223.this.expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(what)) {
                boolean samePlaylist = Audio415223.this.audioService != null && (Audio415223.this.audioService.getPlaylist() == null || Audio415223.this.audioService.getPlaylist().isSamePlaylist(Audio415223.this.playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio415223_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio415223.this.playlist = loadedPlaylist;
                    Audio415223.this.playlist.repeatMode = savedRepeatMode;
                    Audio415223.this.playlist.shuffleMode = savedShuffleMode;

                    Audio415223.this.syncServicePlaylist(Audio415223.this.playlist);

                    Audio415223.this.refreshAdapter();

                    Audio415223.this.updateShuffleIndicator(Audio415223.this.getPlaylistMode());
                    Audio415223.this.updateRepeatIndicator(Audio415223.this.getRepeatMode());

                    if (samePlaylist) {
                        Audio415223.this.audioService.setPlaylist(Audio415223.this.playlist);
                        Audio415223.this.audioService.startIndex = 0;
                    }
                }

                // Stopped even when no playlist came back, so the animation never stays on after
                // an expansion.
                Audio415223.this.stopRefreshAnimation();
            }
            else if ("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(what)) {
            }
            else if ("com.mivorio.dev662530.app850641.Audio415223.PlaylistManager.broadcast.ERROR".equals(what)) {
                String status = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only an expansion error needs UI work here, stopping the animation; load and
                    // save errors are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio415223.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stops only once the time view has been looked up. The view is forced visible so it is not
     * left hidden partway through a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A background pass that reconciles the cache service's records with the files on disk and
     * with what the service is playing. It returns whether anything changed, so onPostExecute
     * redraws the list at most once.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reference to the activity whose playlist and services the task reads.
         */
        Audio415223 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // onWifi gates every file check below: a cached record is trusted only when onWifi
                // is true and its file exists. isOnline gates starting queued downloads.
                boolean onWifi = NetworkChecks.isAvailable();
                boolean isOnline = NetworkChecks.isConnected();

                AudioService audioService = this.activity.audioService;
                if (audioService != null) {
                    boolean inSameList = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // If the service holds another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = inSameList ? audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int index = 0; index < numTracks && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cachedItem = this.activity.audioCacheService.getCacheItem(url);

                                // A record marked cached loses that flag when the file check
                                // fails. A DOWNLOADED record that is not flagged cached becomes
                                // cached when the check passes, or is reset to NONE when it fails.
                                if (cachedItem.cached) {
                                    if (!(onWifi && Audio415223.cacheFileExists(this.activity, cachedItem.fileName))) {
                                        // mark the file as not cached
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && Audio415223.cacheFileExists(this.activity, cachedItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState trackState = cachedItem.state;

                                // Queued tracks download only while online, and only if
                                // downloadable and not a live stream. PLAYING or STREAMING records
                                // for tracks that are not the service's current one become
                                // STOPPED.
                                if (isOnline && trackState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        this.activity.audioCacheService.download(item.url);
                                }
                                else if (trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING) {
                                    if (!inSameList || !isCurrentItem) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record is set from the live service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves the record as it is.
                            if (inSameList && isCurrentItem) {
                                CacheItem.CacheState trackState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        trackState = CacheItem.CacheState.STREAMING;
                                    else
                                        trackState = CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused()) {
                                    trackState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                this.activity.audioCacheService.setStatus(url, trackState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no bound AudioService, only the cached-file check runs for each tracked
                    // item, with the same onWifi and file-existence rules.
                    int numTracks = this.activity.playlist.size();
                    for (int index = 0; index < numTracks && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);

                        if (item != null) {
                            String url = item.url;

                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cachedItem = this.activity.audioCacheService.getCacheItem(url);

                                if (cachedItem.cached) {
                                    if (onWifi && Audio415223.cacheFileExists(this.activity, cachedItem.fileName))
                                        continue;

                                    // mark the file as not cached
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (onWifi && Audio415223.cacheFileExists(this.activity, cachedItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }

            return (new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw, and the list is redrawn only when some record
            // changed.
            if (!this.isCancelled()) {
                if (changed && this.activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The current cache sync task; onStop cancels it and clears this reference.
     */
    private CacheSyncTask cacheSyncTask;
}
