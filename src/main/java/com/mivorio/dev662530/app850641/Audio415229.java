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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for every control button and its own row-click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick, onCreateContextMenu and
 * onContextItemSelected are the entry points for user actions.
 */
public class Audio415229 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Ids for the legacy managed dialogs; showing the progress dialog is what starts a track-info
     * lookup, and the lookup's result then removes it and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Preferences (stored in the audio SharedPreferences)
    private static final String PREFERENCES_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Both keys store an enum constant's name(); getShuffleMode and getRepeatMode read them back
     * with valueOf, which throws IllegalArgumentException for a string that is not a current
     * constant name, so renaming a constant affects values already stored.
     */
    private static final String PREFERENCES_REPEAT_MODE_KEY = "REPEAT_MODE";

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // View lookup caches - resolved lazily
    private TextView titleView;
    /**
     * Lazily looked-up view caches, each filled by the first setter that needs it; titleView is
     * set back to null in playTrack and onStop so the next use looks it up again and
     * updatePlaybackUi treats the title as stale.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing a second toast.
     */
    private Toast toast = null;
    /**
     * URL of a live stream whose lookup is not to be repeated; isNewUrl compares against it and it
     * is kept across recreation in instance state. Being volatile, a write from another thread is
     * seen by the main thread.
     */
    volatile String lastBadUrl;
    /**
     * True while the track-info dialog should show its contents; onPrepareDialog only fills the
     * dialog when it is set, and the dialog's OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which row a permission
     * flow was started for; -1 in both means nothing is pending. The type also serves as the
     * permission request code.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Resource id passed to AudioStrings.getTitle when sharing finds no text of its own; it starts
     * at -1.
     */
    int fallbackTitleId = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist this screen shows; it is replaced by the manager's result on load or expansion,
     * and by the service's own instance when onServiceConnected finds both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Auto-play requests waiting for both a playlist and a bound service; a track index of -1
     * means none. onCreate reads the index from the launch intent's "AutoPlayTrack" extra and sets
     * the flag false, and each is cleared once acted on so it runs at most once.
     */
    private boolean pendingAutoPlay;
    private int pendingAutoPlayTrack = -1;

    private int toolbarColor;

    /**
     * ARGB tints for the control icons and texts, alpha 0xDF over white until applyThemeColors
     * derives them from the toolbar theme or swatch; normalTint marks active states and accentTint
     * inactive ones.
     */
    private int normalTint = 0xDFFFFFFF;        // default to white
    private int accentTint = 0xDFFFFFFF;

    /**
     * Set when the refresh animation is asked for before the options menu exists;
     * onCreateOptionsMenu replays it once the refresh item is available.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    /**
     * Last text given to setTrackTitle; updatePlaybackUi and the stopped-state handling compare it
     * with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever that item was
     * removed; the refresh animation helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    // Audio service
    private AudioService audioService;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private AudioCacheApi playbackCallback;
    /**
     * serviceBinding stops onStart from calling bindService again while a bind is in flight;
     * serviceBound is set by the connection callback. onStop resets both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; audioService
            // can still be null after this, which the checks below allow for.
            audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceRef.get();
            serviceBound = true;

            // Refresh the controls first so they show the service's state before any playlist swap
            // or auto-play below.
            updatePlaybackUi();

            // A service paused on this playlist gets the blinking time display, the same cue the
            // Paused broadcast gives.
            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                startBlinking();
            }

            // Try to match up audio service playlist with current one
            if ( playlist != null && audioService != null )
            {
                // When the service already holds a non-empty list describing the same playlist,
                // the activity adopts that instance so both share one object (current index,
                // shuffle order); when the service holds none or an empty one, this activity's
                // list is pushed to it instead.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSamePlaylist( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;    // since we just changed the playlist
                        audioService.setAutoStart( false );

                        // Update the adapter to use our new playlist
                        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
                        // Only an existing adapter is repointed; if none exists yet,
                        // updateRecyclerView creates it with the playlist field, which now holds
                        // the service's instance.
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;    // since we just set the playlist
                    audioService.setAutoStart( false );
                }

                // A specific track from the launch intent wins over a plain auto-play request;
                // both flags are cleared afterwards so a later reconnection does not replay.
                if ( pendingAutoPlayTrack >= 0 )
                {
                    playTrack( pendingAutoPlayTrack );
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if ( pendingAutoPlay )
                {
                    playTrack( 0 );
                    pendingAutoPlay = false;
                }
            }

            // Mode indicators are drawn from the persisted preferences, falling back to the
            // playlist or service only when no preferences object is available.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy,
            // and onStop skips unbindService once this flag is false.
            serviceBound = false;
        }
    };

    // Audio cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // Same binder cast as for the playback service; cacheService is then used directly by
            // the context-menu actions and CacheStatusTask, which fall back to intents while it is
            // null.
            cacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceRef.get();
            cacheBound = true;

            // The current cache file is set before the per-activity cache file is merged into it.
            cacheService.setCurrentFile( "audio_cache.dat" );

            cacheService.mergeCacheFile( "Audio415229_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;

            // The callback object is dropped when the cache service goes away.
            playbackCallback = null;
        }
    };

    /**
     * Background reconciliation task; onStop cancels it so it does not keep running after the
     * screen stops.
     */
    private CacheStatusTask cacheStatusTask;

    // Set Ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Audio service broadcasts
    private AudioServiceReceiver audioServiceReceiver;

    // Playlist manager broadcasts
    private PlaylistManagerReceiver playlistReceiver;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Supplies the first fully visible row for savePlaybackPosition and receives the restored
     * position in updateRecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Each of the first four flags gates both adding its context-menu entry and acting on that
     * entry in onContextItemSelected; shareInMenu decides whether the options menu keeps a share
     * action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;

    /**
     * Set true when the activity hands over a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;

    // audio playback indicator
    private SeekBar seekBar;

    /**
     * Phase of the paused-time blink; each timer tick applies it and then flips it.
     */
    private boolean blinkVisible = false;   // for visibility toggle

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from lookup callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Screen rotation read once in onCreate; -1 until then or if no default display was found.
     */
    private int displayRotation = -1;

    // Track information
    int trackInfoScrollY;
    /**
     * Text for the sections of the track-info dialog, filled by setTrackInfo, written to and
     * restored from instance state, and read by onPrepareDialog; an empty or null section is
     * hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress, parcelled into instance state so recreation knows a
     * lookup was running; currentTask is the running lookup, cancelled by the progress dialog's
     * cancel and by onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;

    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks that arrive before the current-time view has been looked up change nothing,
            // not even the blink phase.
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the loop ends on pause or stop; updatePlaybackUi starts it again on the next refresh.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops the loop when there is no service.
            if ( audioService == null )
                return;

            // seekBar is set to null in onStop, which ends the loop at its next tick while the
            // activity is stopped.
            if ( seekBar != null )
            {
                int position = audioService.getPosition();
                // A position of -1 means none is known; the -1 is handed to the seek bar, which
                // clamps it to its minimum, and the time reads "0:00".
                if ( position != -1 )
                {
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormat.format( position ) );
                }
                else
                {
                    seekBar.setProgress( position );
                    setCurrentTimeText( "0:00" );
                }

                if ( audioService.isPlaying() )
                {
                    seekBar.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };

    // Builds the "listening to" text for an item (title, artist, album, year)
    private String buildNowPlayingText( AudioItem playingItem )
    {
        // Title plus details in parentheses, with the URL appended for remote items; an item
        // without a title yields just its URL, and a null item yields an empty string, in every
        // case passed through the listening_to format. Example: title "Song", artist "Band", no
        // album, year "1999" gives "Song (Band, 1999)".
        String playingText = "";
        if ( playingItem != null )
        {
            String title = playingItem.title;
            if ( title == null || title.length() <= 0 )
            {
                String uri = playingItem.url;
                if ( uri != null && uri.length() > 0 )
                {
                    playingText = playingItem.url;
                }
            }
            else
            {
                String artist = playingItem.artist;
                String albumName = playingItem.album;
                String albumYear = playingItem.year;

                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasAlbum = ( albumName != null && albumName.length() > 0 );
                boolean hasYear = ( albumYear != null && albumYear.length() > 0 );
                // Parentheses are only added when at least one detail exists, and the details keep
                // the order artist, album, year with ", " between them; an album and year without
                // an artist give "Song (Album, 1999)".
                if ( hasArtist || hasAlbum || hasYear )
                {
                    title = title + " (";
                    if ( hasArtist )
                    {
                        title += artist;
                        if ( hasAlbum )
                        {
                            title += ", " + albumName;
                        }
                        if ( hasYear )
                        {
                            title += ", " + albumYear;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        title += albumName;
                        if ( hasYear )
                        {
                            title += ", " + albumYear;
                        }
                    }
                    else if ( hasYear )
                    {
                        title += albumYear;
                    }
                    title += ")";
                }
                // Remote items get their URL after a space so a shared text carries the link.
                if ( playingItem.isRemote() )
                {
                    if ( title.length() > 0 )
                    {
                        title += " ";
                    }
                    title += playingItem.url;
                }

                playingText = title;
            }
        }

        return getString( R.string.listening_to, playingText );
    }

    private void requestStoragePermissionAndSet( int type, int trackIndex )
    {
        // The pending values are stored first because the rationale dialog and the permission
        // result arrive later through callbacks that read them.
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // When the system asks for an explanation, the request is only made after the user
            // confirms it; otherwise it is made at once, with the sound type as the request code
            // so onRequestPermissionsResult can map the answer back.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType holds the same value as type here, so the
                                        // request code matches the direct request below.
                                        ActivityCompat.requestPermissions( Audio415229.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending state; dismissing the
                                        // dialog by back or outside touch goes to the cancel
                                        // listener below, which clears it the same way.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
                return;
            }
            ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type );
            return;
        }

        // With the permission already granted the action runs at once; context-menu type 3 maps to
        // sound type 4, the alarm code getSoundTypeLabel accepts. Any other type does nothing but
        // still clears the pending state.
        switch ( type )
        {
            case 1:
                startSetRingtoneService( trackIndex, 1 );
                break;

            case 2:
                startSetRingtoneService( trackIndex, 2 );
                break;

            case 3:
                startSetRingtoneService( trackIndex, 4 );
                break;

            default:
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylistWithMaxAge( long maxAgeMillis )
    {
        // Asks the playlist manager service to load the saved playlist file, passing the age limit
        // in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from
        // resources.
        Intent loadIntent = new Intent( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.action.LOAD", null, this, Audio415229_PlaylistManager.class );
        loadIntent.putExtra( "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415229_playlist.json" );
        loadIntent.putExtra( "com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( loadIntent );
    }

    // Fills the track info fields from an item and its stream metadata
    private void setTrackInfo( AudioItem audioItem, ShoutcastInfo shoutcastInfo )
    {
        String shoutcastText;
        // Stream details are only used when the info object is not the shared empty() instance;
        // the comparison is by reference, so only that exact instance counts as empty. A non-empty
        // stream title is appended below the item title after two line separators.
        if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() )
        {
            String lf = System.getProperty( "line.separator" );

            trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0 ? audioItem.title + lf + lf + shoutcastInfo.getStreamTitle() : audioItem.title;

            // Five lines of stream status, each from a string resource: online when status is
            // non-zero, else offline, then current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            shoutcastText =
                    getString( shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lf +
                    getString( R.string.metadata_current_listeners, Integer.valueOf( shoutcastInfo.currentListeners ), Integer.valueOf( shoutcastInfo.uniqueListeners ) ) + lf +
                    getString( R.string.metadata_peak_listeners, Integer.valueOf( shoutcastInfo.peakListeners ) ) + lf +
                    getString( R.string.metadata_max_listeners, Integer.valueOf( shoutcastInfo.maxListeners ) ) + lf +
                    getString( R.string.metadata_bitrate, Integer.valueOf( shoutcastInfo.bitrate ) );
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are reset to empty on each lookup, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void onTrackInfoLoaded( final AudioItem audioItem, final ShoutcastInfo shoutcastInfo )
    {
        // clear callback references
        currentTask = null;
        pendingItem = null;

        if ( mainHandler != null )
        {
            // The dialog swap is posted to the main-thread handler because this method can be
            // called from a lookup task's callback.
            mainHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed first, and showingTrackInfo is set before
                    // showDialog because onPrepareDialog only fills the info views while that flag
                    // is true; the scroll offset resets so a new description starts at its top.
                    removeDialog( DIALOG_TRACK_INFO_PROGRESS );
                    setTrackInfo( audioItem, shoutcastInfo );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    isNewUrl( audioItem.url );
                }
            } );
        }
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        // SHUFFLE is drawn in the normal tint and every other mode in the accent tint; the SHUFFLE
        // case keeps whatever drawable the button already shows.
        ImageButton shuffleButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
        {
            int tint;
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    tint = accentTint;
                    break;

                case SHUFFLE:
                    tint = normalTint;
                    break;

                default:
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    tint = accentTint;
                    break;
            }
            shuffleButton.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
        }
    }

    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMsg )
    {
        // The mode is applied to this activity's list and, separately, to the service's list,
        // since the two may be different objects.
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service copy is only reshuffled when hasSameOrder reports a different order from
            // this activity's list, so a list that is shared with the service, or already in the
            // same order, is not shuffled a second time.
            boolean needShuffle = ( shuffleMode == Playlist.ShuffleMode.SHUFFLE );
            if ( needShuffle )
            {
                boolean sameOrder = ( playlist != null ? servicePlaylist.hasSameOrder( playlist ) : false );
                if ( !sameOrder )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator( shuffleMode );

        // The choice is persisted with commit, a synchronous write, so getShuffleMode reads it
        // back immediately.
        SharedPreferences prefs = getAudioPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null )
            {
                ed.putString( PREFERENCES_SHUFFLE_MODE_KEY, shuffleMode.name() );
                ed.commit();
            }
        }

        // A null or empty message changes the mode silently; the options-menu paths pass null, the
        // indicator button passes a toast text.
        if ( toastMsg != null && toastMsg.length() > 0 )
        {
            showToast( toastMsg );
        }
    }

    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        // OFF is drawn in the accent tint; ONE_TRACK switches to the repeat-one icon and
        // ALL_TRACKS keeps the plain icon, both in the normal tint. The final color filter below
        // sets the tint for every case.
        ImageView repeatIndicator = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            int tint;
            switch ( repeatMode )
            {
                case OFF:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    tint = accentTint;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    tint = normalTint;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( ThemeAttrs.resolveColor( this, R.attr.colorPrimary ) );
                    tint = normalTint;
                    break;

                default:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    tint = accentTint;
                    break;
            }
            repeatIndicator.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
        }
    }

    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMsg )
    {
        // The service is told first, then this activity's list, then the indicator and stored
        // preference; with no service or no playlist those steps are skipped and the rest still
        // run.
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getAudioPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null )
            {
                ed.putString( PREFERENCES_REPEAT_MODE_KEY, repeatMode.name() );
                ed.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 )
        {
            showToast( toastMsg );
        }
    }

    private void showConfirmDialog( String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // with back or an outside touch calls the cancel listener instead.
        new AlertDialog.Builder( this )
                .setMessage( text )
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener( cancelListener )
                .create().show();
    }

    void updatePlayPauseButtons( boolean isPlaying )
    {
        // Pause is shown only while the service plays this activity's playlist; otherwise the play
        // button shows, so with both views present exactly one of them is visible. Example: the
        // service playing another screen's list leaves play visible here.
        boolean needPause = ( isPlaying && isPlayingCurrentPlaylist() );
        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            if ( needPause )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            if ( needPause )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private boolean isCachedFileReady( String path )
    {
        // Resolves the cache file name through the cache service's cache directory and tests that
        // the file exists; false when the cache service is not bound or the name is null or empty.
        // CacheStatusTask calls this from its background thread.
        return cacheService != null && path != null && path.length() > 0 && new File( cacheService.getCachePath( path ) ).exists();
    }

    private boolean isNewUrl( String url )
    {
        // False for a null URL and for the URL stored as lastBadUrl; while lastBadUrl is null, any
        // non-null URL counts as new.
        return ( url != null && !url.equals( lastBadUrl ) );
    }

    private void requestWriteSettingsPermission( int type, int trackIndex )
    {
        // Stores the pending action, then lets the user open the system screen that grants
        // permission to modify system settings; onActivityResult handles request code 50 and
        // continues with the storage permission step.
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.mivorio.dev662530.app850641" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    // Hands a reloaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Both the service and a new playlist are needed; callers assign the playlist field before
        // calling, so the field and newPlaylist are the same object here.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                // Comparison state is prepared before the isEqualTo and isSamePlaylist checks that
                // follow.
                Playlist.prepareComparison();
                if ( !servicePlaylist.isEqualTo( playlist ) )
                {
                    // A service playing some other playlist keeps it: the method returns without
                    // handing the new list over.
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }

                    // - check to see if index of current position still matches
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept when the item at that index still is the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URL. Example: service at index 3 but that
                    // slot now holds a different item, and the current item sits at index 5 in the
                    // new list, so index 5 is used.
                    if ( currentIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) )
                    {
                        // - check to see if current track can be found in updated playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            currentIndex = newPlaylist.indexOf( currentItem );
                            if ( currentIndex == -1 )
                            {
                                currentIndex = newPlaylist.indexOf( currentItem.url );
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index that is -1 or outside the new list leaves the new list's own
                    // current index as it was.
                    if ( newPlaylist.isValidIndex( currentIndex ) )
                    {
                        newPlaylist.setCurrentIndex( currentIndex );
                    }
                }
                // The playback state is copied when the service had a playlist; the new list is
                // handed over in every case that reaches this point.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                // The toast is created once with empty text and then reused, the text being set
                // before each show.
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    // Tints the player controls from the given color, or from the toolbar theme when -1
    private void applyThemeColors( int color )
    {
        // -1 means derive the normal tint from the primary text color of the theme named by the
        // toolbar_theme attribute; if that attribute resolves to no theme, the previous normalTint
        // stays.
        if ( color == -1 )
        {
            int toolbarThemeId = ThemeAttrs.resolveResourceId( this, R.attr.toolbar_theme );
            if ( toolbarThemeId != 0 )
            {
                color = ThemeAttrs.getPrimaryTextColor( ThemeAttrs.wrap( this, toolbarThemeId ) );
                normalTint = color;
            }
        }
        else
        {
            normalTint = color;
        }

        // The accent tint starts equal to the normal tint and is replaced by the toolbar theme's
        // secondary text color when that theme exists, with normalTint passed as the second
        // argument of that lookup.
        accentTint = normalTint;
        int toolbarThemeId = ThemeAttrs.resolveResourceId( this, R.attr.toolbar_theme );
        if ( toolbarThemeId != 0 )
        {
            accentTint = ThemeAttrs.getSecondaryTextColor( ThemeAttrs.wrap( this, toolbarThemeId ), normalTint );
        }

        // play button
        ImageView playButton = ( ImageView ) findViewById( R.id.play );
        // Play, pause, previous, next, title and both time texts take the normal tint; the shuffle
        // and repeat indicators take the accent tint until their update methods retint them for
        // the current mode.
        if ( playButton != null )
        {
            playButton.setColorFilter( normalTint, PorterDuff.Mode.SRC_IN );
        }

        // pause button
        ImageView pauseButton = ( ImageView ) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            pauseButton.setColorFilter( normalTint, PorterDuff.Mode.SRC_IN );
        }

        // track title text
        TextView titleText = ( TextView ) findViewById( R.id.track_title );
        if ( titleText != null )
        {
            titleText.setTextColor( normalTint );
        }

        // current time text
        TextView currentTimeText = ( TextView ) findViewById( R.id.time_current );
        if ( currentTimeText != null )
        {
            currentTimeText.setTextColor( normalTint );
        }

        // prev button
        ImageView prevButton = ( ImageView ) findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setColorFilter( normalTint, PorterDuff.Mode.SRC_IN );
        }

        // next button
        ImageView nextButton = ( ImageView ) findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setColorFilter( normalTint, PorterDuff.Mode.SRC_IN );
        }

        // shuffle indicator
        ImageView shuffleIndicator = ( ImageView ) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter( accentTint, PorterDuff.Mode.SRC_IN );
        }

        // repeat indicator
        ImageView repeatIndicator = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter( accentTint, PorterDuff.Mode.SRC_IN );
        }

        // total time text
        TextView totalTimeText = ( TextView ) findViewById( R.id.time_total );
        if ( totalTimeText != null )
        {
            totalTimeText.setTextColor( normalTint );
        }
    }

    private void startSetRingtoneService( int trackIndex, int ringtoneType )
    {
        // Checks run in order (storage mounted, playlist present, index valid, not a live stream,
        // telephony for a ringtone) and each failure shows a long toast and returns without
        // starting anything.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem selectedAudioItem;
                if ( playlist.isValidIndex( trackIndex ) )
                {
                    selectedAudioItem = playlist.getItem( trackIndex );
                }
                else
                {
                    selectedAudioItem = null;
                }

                if ( selectedAudioItem != null )
                {
                    // A live stream has no file to become a sound, so it is refused for every
                    // sound type.
                    if ( selectedAudioItem.type.isLiveStream() )
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                        return;
                    }
                    // Only sound type 1, the ringtone, needs telephony; notification and alarm
                    // sounds are allowed on devices without it.
                    if ( !hasTelephony() && ringtoneType == 1 )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }

                    // The work is done by SetRingtoneService with the item, the playlist folder
                    // and the sound type; its result comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_ITEM", selectedAudioItem );
                    intent.putExtra( "com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                    return;
                }

                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }

            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
    }

    private void setTotalTimeText( String timeStr )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = ( TextView ) findViewById( R.id.time_total );
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText( timeStr );
        }
    }

    void playTrack( int index )
    {
        // The playlist's current index moves even if playback cannot start below, so the list
        // still shows the chosen row.
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }

        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
        // Playback is only started when the adapter has an item at the index and a service
        // reference exists; this activity's list is pushed to the service first so the index
        // refers to it.
        if ( ( adapter != null ? ( AudioItem ) adapter.getItem( index ) : null ) != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;    // since we just set the playlist
            audioService.setAutoStart( false );

            // The play request is sent through startService, with the index as an extra, rather
            // than as a direct call on the bound object.
            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.mivorio.dev662530.app850641.extra.TRACK_INDEX", index );
            startService( playIntent );
            // Clearing the cached title view makes setTrackTitle look it up again and makes
            // updatePlaybackUi treat the title as stale, so the new track's now-playing text
            // replaces the old one.
            titleView = null;

            // Without a bound connection the method binds and returns; onServiceConnected then
            // refreshes the controls.
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService( playIntent, playbackConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText( String timeStr )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = ( TextView ) findViewById( R.id.time_current );
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText( timeStr );
        }
    }

    private static String getAnalyticsEventName()
    {
        // Always returns "audio_event": "Audio" lower-cased plus "_event".
        return ( "Audio".toLowerCase() + "_event" );
    }

    private String getSoundTypeLabel( int ringtoneType )
    {
        int resId;

        // Maps sound type codes 1, 2 and 4 to their labels; any other code throws
        // IllegalArgumentException, and every call in this class passes one of those three codes.
        switch ( ringtoneType )
        {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return getString( resId );
    }

    private void setTrackTitle( String text )
    {
        // The text is recorded even when the title view cannot be found, so it is still saved in
        // instance state and compared by later updates.
        statusText = text;

        if ( titleView == null )
        {
            titleView = ( TextView ) findViewById( R.id.track_title );
        }

        if ( titleView != null )
        {
            titleView.setText( text );
        }
    }

    // Call to refresh list
    private void expandPlaylist()
    {
        // Expansion rebuilds the playlist from the four resource arrays; the expander's settings
        // are stored as the manager's current playlist before the intent is sent.
        Intent expandIntent = new Intent( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio415229_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.storageKey = "Audio415229/playlist_850641_662530_415229";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // The expander takes the current persisted modes, so the rebuilt list keeps the user's
        // shuffle and repeat choices.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio415229_PlaylistManager.setCurrentPlaylist( expander.build() );

        expandIntent.putExtra( "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID", R.array.Audio415229_track_files );
        expandIntent.putExtra( "com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio415229_track_titles );
        expandIntent.putExtra( "com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio415229_track_descriptions );
        expandIntent.putExtra( "com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio415229_track_types );

        expandIntent.putExtra( "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415229_playlist.json" );
        // SAVE_AFTER_EXPANDING is set to true so the manager saves the playlist file once it has
        // expanded it.
        expandIntent.putExtra( "com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( expandIntent );

        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
        // it.
        startRefreshAnimation();
    }

    private void updateRecyclerView()
    {
        if ( recyclerView == null )
            return;

        // The adapter is created once, with this activity as all three listener arguments, and
        // afterwards only repointed at the current playlist.
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio415229 ) );
        }
        else
        {
            PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // Restore scroll position, if any
        SharedPreferences prefs = getPreferences( 0 );
        // Restores the first visible row that savePlaybackPosition wrote to this activity's own
        // preferences, or row 0 if none was saved.
        if ( prefs != null )
        {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // If we're waiting to play something, start playing it now
        if ( playlist != null && audioService != null )
        {
            // Auto-play only starts when the service is stopped, or paused on a different playlist
            // (&& binds tighter than ||); a service paused on this same playlist keeps its
            // position. The track request is cleared whether or not it played.
            if ( pendingAutoPlayTrack >= 0 )
            {
                boolean serviceHasSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !serviceHasSamePlaylist )
                {
                    playTrack( pendingAutoPlayTrack );
                }
                pendingAutoPlayTrack = -1;
            }
            else
            {
                // With nothing pending the method returns here and the flag stays false.
                if ( !pendingAutoPlay )
                    return;

                boolean serviceHasSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !serviceHasSamePlaylist )
                {
                    playTrack( 0 );
                }
            }
            pendingAutoPlay = false;
        }
    }

    // Settings
    private SharedPreferences getAudioPrefs()
    {
        // Named preferences file in private mode (0), separate from the per-activity file that
        // getPreferences uses; any code using the same name reads the same modes.
        return getSharedPreferences( "com.mivorio.dev662530.app850641.AudioActivity", 0 );
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name wins; since OFF is the default for a missing key, mode is null only when
        // no preferences object is returned, and then the playlist's mode, the service's mode, or
        // OFF is used in that order.
        Playlist.RepeatMode mode;

        SharedPreferences prefs = getAudioPrefs();
        if ( prefs != null )
        {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf( prefs.getString( PREFERENCES_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name() ) );
        }
        else
        {
            mode = null;
        }

        if ( mode == null )
        {
            if ( playlist != null )
            {
                return playlist.repeatMode;
            }
            if ( audioService != null )
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same resolution as getRepeatMode: stored name with SEQUENTIAL as the default, then the
        // playlist, the service, and finally SEQUENTIAL.
        Playlist.ShuffleMode mode;

        SharedPreferences prefs = getAudioPrefs();
        if ( prefs != null )
        {
            mode = Playlist.ShuffleMode.valueOf( prefs.getString( PREFERENCES_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        else
        {
            mode = null;
        }

        if ( mode == null )
        {
            if ( playlist != null )
            {
                return playlist.shuffleMode;
            }
            if ( audioService != null )
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaybackPosition()
    {
        // Save current scroll position in playlist
        if ( layoutManager != null )
        {
            // Stores the first fully visible row, or 0 when no row is fully visible (-1); nothing
            // is saved while the layout manager is null.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 )
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences( 0 );
            if ( prefs != null )
            {
                SharedPreferences.Editor ed = prefs.edit();
                if ( ed != null )
                {
                    ed.putInt( "listIndex", listIndex );
                    // Player state and current track are stored alongside the scroll position when
                    // a playlist exists.
                    if ( playlist != null )
                    {
                        ed.putString( "playerState", playlist.playbackState.name() );
                        ed.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // The gate for most playback UI: true only when the service exists and its playlist is the
        // same playlist as this activity's.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs a separate user grant, checked here; earlier
        // versions always report true.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    private boolean hasTelephony()
    {
        // Telephony is assumed unless a TelephonyManager reports PHONE_TYPE_NONE, so a missing
        // TelephonyManager also counts as having it.
        boolean hasTelephony = true;

        TelephonyManager tm = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        if ( tm != null )
        {
            int phoneType = tm.getPhoneType();
            switch ( phoneType )
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasTelephony = false;
                    break;
                default:
                    break;
            }
        }

        return hasTelephony;
    }

    private void startRefreshAnimation()
    {
        // With the refresh item present the action view is expanded at once; otherwise the request
        // is remembered and onCreateOptionsMenu replays it.
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void resetProgress()
    {
        // Clears the seek bar and time text, looking up the seek bar again if onStop dropped it.
        if ( seekBar == null )
        {
            seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        }
        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setCurrentTimeText( "0:00" );
    }

    private void stopRefreshAnimation()
    {
        // The pending flag is cleared even when no menu item exists, so a later
        // onCreateOptionsMenu does not restart the spinner.
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressPending = false;
    }

    // Update UI indicators to match what should be playing
    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop drops the cached reference;
        // without it nothing on this path is updated.
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            // Active branch: the service is playing this playlist, so the bar is enabled and
            // filled from the service; the inactive branch below resets every control to its idle
            // state.
            if ( audioService != null && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );
                if ( audioService.hasCurrentTrack() )
                {
                    // seek control
                    seekBar.setMax( audioService.getDuration() );

                    // now playing title
                    if ( ( titleView == null ) || ( statusText == null ) || ( statusText.equals( getString( R.string.no_track ) ) ) )
                    {
                        // The title is only replaced when no view is cached, no status was set, or
                        // the status is the no_track placeholder, so a message already on screen
                        // is not overwritten on every refresh.
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    // track position
                    int curSeconds = audioService.getPosition();
                    // A position of -1 from the service shows as progress 0 and "0:00"; the total
                    // time uses the same rule.
                    String curTimeStr;
                    if ( curSeconds != -1 )
                    {
                        seekBar.setProgress( curSeconds );
                        curTimeStr = TimeFormat.format( curSeconds );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        curTimeStr = "0:00";
                    }
                    setCurrentTimeText( curTimeStr );

                    // total duration
                    int totalDuration = audioService.getDuration();
                    setTotalTimeText( totalDuration != -1 ? TimeFormat.format( totalDuration ) : "0:00" );

                    // Starts the once-a-second poll while playing; a paused or stopped service
                    // leaves the bar static.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A new listener is attached on each refresh; only user drags seek, and only while
                // the service still plays this playlist, though the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if ( fromUser && audioService != null )
                        {
                            if ( isPlayingCurrentPlaylist() )
                            {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( TimeFormat.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                // The return skips the idle reset below.
                updatePlayPauseButtons( audioService.isPlaying() );
                return;
            }

            // Idle state: disabled bar at zero, play button shown, both times "0:00", the no_track
            // title, blinking stopped and the rows redrawn.
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.action.SAVE", null, this, Audio415229_PlaylistManager.class );
        saveIntent.putExtra( "com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415229_playlist.json" );

        // just include the entire playlist - manager is in same VM space
        Audio415229_PlaylistManager.setCurrentPlaylist( playlist );

        // PLAYLIST_SAVED needs no handling in PlaylistManagerReceiver.
        startService( saveIntent );
    }

    private void startBlinking()
    {
        // The BlinkTimer is started on pause; stopBlinking below ends it.
        if ( blinker != null )
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also forces the time visible so a blink phase cannot leave it hidden; both
        // steps are skipped until the time view has been looked up.
        if ( ( blinker != null ) && ( currentTimeView != null ) )
        {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators are redrawn from the persisted modes.
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }

    // Button click - list adapter
    @Override
    public final void onItemClick( int position )
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if ( position < 0 )
            return;

        playTrack( position );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu( ContextMenu menu, int index )
    {
        // The group id of each entry carries the action and the item id carries the row index;
        // onContextItemSelected decodes both. No menu is built for an invalid row.
        if ( playlist == null || !playlist.isValidIndex( index ) )
            return;

        AudioItem audioItem = playlist.getItem( index );
        if ( audioItem != null )
        {
            // The track-info entry (group 6) is only offered when the row has an item; a missing
            // item leaves only a generic header.
            menu.setHeaderTitle( audioItem.title );
            menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
        }
        else
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // The ringtone entry also needs telephony, matching the check in startSetRingtoneService.
        if ( ringtoneAllowed && hasTelephony() )
        {
            menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
        }

        if ( notificationAllowed )
        {
            menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
        }

        if ( alarmAllowed )
        {
            menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
        }

        if ( shareAllowed )
        {
            menu.add( 4, index, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio415229_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static helper with the "material" argument.
        return activityHelper.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Request 50 is the system write-settings screen; its result code is not used, and the
        // permission is checked again directly.
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                // The flow continues to the storage permission step only when both pending values
                // survived; a denied grant clears them.
                if ( pendingType != -1 && pendingTrackIndex != -1 )
                {
                    requestStoragePermissionAndSet( pendingType, pendingTrackIndex );
                }
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Methods for the play/pause/stop/next/prev buttons
    @Override
    public void onClick( View v )
    {
        // Dispatches on the clicked view's id; a null view is ignored.
        if ( v == null )
            return;

        int id = v.getId();
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                // Play pushes this activity's playlist to the service and starts its current
                // track, or index 0 without a playlist; unlike playTrack it neither binds nor sets
                // auto-start.
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;    // since we just set the playlist

                Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                playIntent.putExtra( "com.mivorio.dev662530.app850641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                playIntent.putExtra( "com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0 );

                startService( playIntent );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.prev )
        {
            // With the service on this playlist the service changes track; otherwise only this
            // list's cursor moves and the rows are redrawn, without playback.
            if ( isPlayingCurrentPlaylist() )
            {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            }
            else if ( playlist != null )
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingCurrentPlaylist() )
            {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            }
            else if ( playlist != null )
            {
                playlist.advance( Playlist.AdvanceReason.MANUAL );

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the persisted
            // mode, and shows a toast for the new state.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
            // step with its own toast.
            Playlist.RepeatMode rm = getRepeatMode();
            switch ( rm )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id is the row index given in onCreateContextMenu; -1 means a plain menu item
        // and goes to the superclass.
        int index = item.getItemId();
        if ( index == -1 )
        {
            return super.onContextItemSelected( item );
        }

        // Groups 1 to 3 and 6 hold sound and track-info entries and 4 sharing; groups 11 to 19
        // cover downloads, playback of a row and cache actions.
        switch ( item.getGroupId() )
        {
            case 6:
                // track info
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null )
                    {
                        audioItem.type.isLiveStream();
                        // The item is recorded and any previous info dialog dropped; showing the
                        // progress dialog makes onPrepareDialog start the lookup for pendingItem.
                        pendingItem = audioItem;
                        removeDialog( DIALOG_TRACK_INFO );
                        showDialog( DIALOG_TRACK_INFO_PROGRESS );
                    }
                }
                break;

            case 1:
                if ( ringtoneAllowed )
                {
                    // With write-settings access the flow goes straight to the storage permission
                    // step; otherwise it first sends the user to the write-settings screen,
                    // carrying sound type 1 and the row in the pending fields.
                    if ( canWriteSettings() )
                    {
                        requestStoragePermissionAndSet( 1, index );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 1, index );
                    }
                }
                break;

            case 2:
                if ( notificationAllowed )
                {
                    // Same two-step permission flow for the notification sound, type 2.
                    if ( canWriteSettings() )
                    {
                        requestStoragePermissionAndSet( 2, index );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 2, index );
                    }
                }
                break;

            case 3:
                if ( alarmAllowed )
                {
                    // Same flow for the alarm sound; type 3 becomes sound type 4 later.
                    if ( canWriteSettings() )
                    {
                        requestStoragePermissionAndSet( 3, index );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 3, index );
                    }
                }
                break;

            case 4:
                if ( shareAllowed )
                {
                    Intent intent = null;

                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( index );
                        if ( audioItem != null )
                        {
                            // Shares the row's now-playing text as plain text; an empty result
                            // falls back to the title resolved from fallbackTitleId.
                            String nowPlaying = buildNowPlayingText( audioItem );
                            if ( nowPlaying.length() == 0 )
                            {
                                nowPlaying = getString( R.string.listening_to, AudioStrings.getTitle( this, fallbackTitleId ) );
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( intent != null )
                    {
                        startActivity( intent );
                    }
                }
                break;

            case 11:
                // download, then play
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    // Download-then-play only applies to downloadable items that are not live
                    // streams.
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents with the same request code and an equal intent are shared
                        // by the system, so distinct codes keep earlier requests from being
                        // replaced.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String currentTitle = audioItem.title;

                        // The play request names the track index, player type 0, the playlist id,
                        // the manager prefix and the title, plus a nested PendingIntent that
                        // reloads the saved playlist file.
                        Intent audioIntent = new Intent( "com.mivorio.dev662530.app850641.audio.action.PLAY", null, this, AudioService.class );
                        audioIntent.putExtra( "com.mivorio.dev662530.app850641.extra.TRACK_INDEX", index );
                        audioIntent.putExtra( "com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0 );

                        if ( currentPlaylist != null )
                        {
                            audioIntent.putExtra( "com.mivorio.dev662530.app850641.extra.PLAYLIST_ID", currentPlaylist.id );
                        }
                        audioIntent.putExtra( "com.mivorio.dev662530.app850641.extra.PLAYLIST_MANAGER_PREFIX", Audio415229_PlaylistManager.getPrefix() );

                        if ( currentTitle != null && !currentTitle.isEmpty() )
                        {
                            audioIntent.putExtra( "com.mivorio.dev662530.app850641.extra.TITLE", currentTitle );
                        }

                        Intent playlistLoadIntent = Audio415229_PlaylistManager.createLoadIntent( this, "Audio415229_playlist.json" );
                        audioIntent.putExtra( "com.mivorio.dev662530.app850641.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), playlistLoadIntent, 0 ) );

                        PendingIntent pendingAudioIntent = PendingIntent.getService( this, requestCode, audioIntent, 0 );
                        if ( pendingAudioIntent == null )
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }

                        // A bound cache service gets the request directly with the PendingIntent
                        // to fire once the download completes; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true carries the same PendingIntent to the cache service.
                        if ( cacheService != null )
                        {
                            cacheService.startDownload( audioItem.url, false, true, pendingAudioIntent );
                        }
                        else
                        {
                            Intent intent = new Intent( "com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url );
                            intent.putExtra( "com.mivorio.dev662530.app850641.extra.AUTOPLAY", true );
                            intent.putExtra( "com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT", pendingAudioIntent );
                            startService( intent );
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // download only
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    // Download only: same eligibility as above, with AUTOPLAY false on the intent
                    // path.
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        if ( cacheService != null )
                        {
                            cacheService.download( audioItem.url );
                        }
                        else
                        {
                            Intent intent = new Intent( "com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url );
                            intent.putExtra( "com.mivorio.dev662530.app850641.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent path for it.
                if ( playlist != null && cacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null )
                    {
                        cacheService.cancelDownload( audioItem.url );
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack( index );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // pause
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                {
                    // Pause and stop only apply to the row that is the service's current track in
                    // this same playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;

            case 17:
                // stop
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;

            case 18:
                // rewind to the start
                if ( audioService != null && playlist != null )
                {
                    // Rewind seeks the service to 0 when the row is the current track, and resets
                    // the row's stored cache progress to 0 whenever the cache service is bound;
                    // the rows are redrawn only if something changed.
                    boolean updated = false;
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );
                        audioService.seekTo( 0 );
                        if ( cacheService != null )
                        {
                            cacheService.setProgress( playlist.getUri( index ), 0 );
                        }
                        updated = true;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setProgress( playlist.getUri( index ), 0 );
                        updated = true;
                    }

                    if ( updated )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete download
                if ( playlist != null )
                {
                    // Removal from the cache goes directly to the bound cache service, or as a
                    // DELETE intent otherwise.
                    AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null )
                    {
                        if ( cacheService != null )
                        {
                            cacheService.deleteFromCache( audioItem.url );
                        }
                        else
                        {
                            Intent intent = new Intent( "com.mivorio.dev662530.app850641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url );
                            startService( intent );
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected( item );
        }

        // Every handled group reports the item as consumed, even when its checks skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Order matters: the controls stub is inflated before the buttons are looked up, the
        // recycler is set up before state is restored, the playlist is loaded or built next, and
        // tints come last once all the views exist.
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio415229_activity_title );

        // music controls
        ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
        // NO_ID as the inflated id keeps the inflated layout's own root id; if inflation yields no
        // view the stub is hidden.
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );

            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Play
        if ( playButton == null )
        {
            // The play and pause buttons are cached in their fields, while the other controls are
            // only wired to this click listener.
            playButton = ( ImageButton ) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        // Pause
        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        // Prev
        ImageButton prevButton = ( ImageButton ) findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }

        // Next
        ImageButton nextButton = ( ImageButton ) findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }

        // Shuffle mode
        ImageButton shuffleButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
        {
            shuffleButton.setOnClickListener( this );
        }

        // Repeat mode
        ImageButton repeatButton = ( ImageButton ) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
        {
            repeatButton.setOnClickListener( this );
        }

        // set up recycler view
        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        // recyclerView is used without null checks elsewhere, so the layout must contain the
        // recycler view.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        boolean showTrackInfo;

        if ( savedInstanceState != null )
        {
            // Get dialog status
            showTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // A saved pending lookup counts as showing track info, which makes the playlist load
            // below run with an age limit of 0.
            showingTrackInfo = showTrackInfo;

            // See if we were in the middle of getting the track information
            lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null )
            {
                showTrackInfo = true;
            }

            // See if we were showing the track information
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            // Dialog text, title status, spinner flags and expandability come back under the keys
            // written in onSaveInstanceState.
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // See what the last message was
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            showTrackInfo = false;
        }

        Intent launchIntent = getIntent();
        if ( launchIntent != null )
        {
            // A launch extra "AutoPlayTrack" asks for a row to start once the service and playlist
            // are ready; -1 means none.
            pendingAutoPlayTrack = launchIntent.getIntExtra( "AutoPlayTrack", -1 );
            launchIntent.getBooleanExtra( "fromNotification", false );
        }
        pendingAutoPlay = false;

        // See if we have loading or expanding in progress
        if ( !Audio415229_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // With the manager idle, an expandable playlist is loaded from its saved file and gets
            // the refresh item; a fixed playlist is built from resources right away and shown.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio415229_track_types, R.array.Audio415229_track_files );
            if ( playlistExpandable )
            {
                refreshNeeded = true;
                // 24 hours, or refresh now when restoring track info
                loadPlaylistWithMaxAge( !showingTrackInfo && !showTrackInfo ? 86400000L : 0L );
            }
            else
            {
                // Load the playlist now and then set up the adapter
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                // The expander reads the four resource arrays and carries the persisted modes and
                // this class name.
                expander.storageKey = "Audio415229/playlist_850641_662530_415229";
                expander = expander.fromResources( this, R.array.Audio415229_track_files, R.array.Audio415229_track_titles, R.array.Audio415229_track_descriptions, R.array.Audio415229_track_types );
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                updateRecyclerView();
            }
        }
        else
        {
            // With the manager already busy, the flags are only recomputed on a fresh start, and
            // the spinner is shown if that work is an expansion.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio415229_track_types, R.array.Audio415229_track_files );
                refreshNeeded = playlistExpandable;
            }

            if ( Audio415229_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Content ads
        AdHelper.loadAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

        // Records the display rotation; -1 stays if no default display is available.
        Display defaultDisplay = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( defaultDisplay != null )
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors derive the tints from the toolbar theme.
        applyThemeColors( -1 );
    }

    @SuppressWarnings( "deprecation" )
    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // fills them before each showing.
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new AlertDialog.Builder( this )
                        .setTitle( R.string.audio_context_menu_track_info )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // refilled or saved as showing.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling stops the running lookup and removes the dialog so the next
                        // showDialog builds a fresh one; with no task running the dialog just
                        // closes.
                        if ( currentTask != null )
                        {
                            currentTask.cancel( true );
                            currentTask = null;
                            pendingItem = null;

                            removeDialog( DIALOG_TRACK_INFO_PROGRESS );
                        }
                    }
                } );
                return progressDialog;
            }

            default:
                return super.onCreateDialog( id );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share action is pinned to the action bar when shareInMenu is set and removed from
        // the menu otherwise.
        if ( shareInMenu )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for expandable playlists; a spinner requested earlier,
        // while no menu existed, is started now.
        if ( refreshNeeded )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressPending )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Uses the superclass overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onDestroy()
    {
        // The lookup task is cancelled and the item and service references dropped before the
        // activity goes away.
        if ( currentTask != null )
        {
            currentTask.cancel( true );
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean consumed;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                // Scrolls to this playlist's current row, but only while the service plays this
                // playlist and has a track; otherwise a toast.
                if ( isPlayingCurrentPlaylist() && audioService.hasCurrentTrack() )
                    recyclerView.scrollToPosition( playlist.getCurrentIndex() );
                else
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so updateRecyclerView can restore it after
                // the expanded list arrives.
                savePlaybackPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.repeat_mode_all:
                // Each repeat option is only consumed when a playlist exists; otherwise the item
                // falls through to the superclass.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.share:
            {
                // Share text comes from the service's now-playing text unless it is empty or the
                // no_track placeholder, with the URL appended for remote items; without a current
                // service track it is built from the playlist's current item, and as a last resort
                // from fallbackTitleId.
                String shareTitle = "";
                if ( audioService != null && audioService.hasCurrentTrack() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
                    {
                        shareTitle = getString( R.string.listening_to, title );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isRemote() )
                    {
                        if ( shareTitle.length() > 0 )
                        {
                            shareTitle += " ";
                        }
                        shareTitle += audioItem.url;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    shareTitle = buildNowPlayingText( playlist.getCurrentItem() );
                }

                if ( shareTitle.length() == 0 )
                {
                    shareTitle = getString( R.string.listening_to, AudioStrings.getTitle( this, fallbackTitleId ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareTitle );
                startActivity( intent );

                consumed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle options apply the mode but report not consumed, so the superclass
                // still sees the selection.
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                consumed = false;
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        if ( consumed )
            return true;

        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position and player state are written each time the activity leaves the
        // foreground.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @SuppressWarnings( "deprecation" )
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // Runs before each showing: the info dialog is filled from the stored fields, and the
        // progress dialog starts the lookup for pendingItem.
        super.onPrepareDialog( id, dialog );

        if ( id == DIALOG_TRACK_INFO )
        {
            // Views are only filled while showingTrackInfo is set; onTrackInfoLoaded sets it
            // before showing.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleTextView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
                if ( titleTextView != null )
                {
                    // An empty title shows the track_has_no_title string.
                    titleTextView.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) ) );
                }

                View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
                View artistLineView = trackInfoView.findViewById( R.id.artist_line );
                TextView artistTextView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
                // Each section shows its heading, separator line and text together when its value
                // is non-empty, and hides all three otherwise.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeadingView != null )
                    {
                        artistHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( artistLineView != null )
                    {
                        artistLineView.setVisibility( View.VISIBLE );
                    }
                    if ( artistTextView != null )
                    {
                        artistTextView.setText( trackInfoArtist );
                        artistTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeadingView != null )
                    {
                        artistHeadingView.setVisibility( View.GONE );
                    }
                    if ( artistLineView != null )
                    {
                        artistLineView.setVisibility( View.GONE );
                    }
                    if ( artistTextView != null )
                    {
                        artistTextView.setVisibility( View.GONE );
                    }
                }

                View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
                View albumLineView = trackInfoView.findViewById( R.id.album_line );
                TextView albumTextView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeadingView != null )
                    {
                        albumHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( albumLineView != null )
                    {
                        albumLineView.setVisibility( View.VISIBLE );
                    }
                    if ( albumTextView != null )
                    {
                        albumTextView.setText( trackInfoAlbum );
                        albumTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeadingView != null )
                    {
                        albumHeadingView.setVisibility( View.GONE );
                    }
                    if ( albumLineView != null )
                    {
                        albumLineView.setVisibility( View.GONE );
                    }
                    if ( albumTextView != null )
                    {
                        albumTextView.setVisibility( View.GONE );
                    }
                }

                View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
                View yearLineView = trackInfoView.findViewById( R.id.year_line );
                TextView yearTextView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeadingView != null )
                    {
                        yearHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( yearLineView != null )
                    {
                        yearLineView.setVisibility( View.VISIBLE );
                    }
                    if ( yearTextView != null )
                    {
                        yearTextView.setText( trackInfoYear );
                        yearTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeadingView != null )
                    {
                        yearHeadingView.setVisibility( View.GONE );
                    }
                    if ( yearLineView != null )
                    {
                        yearLineView.setVisibility( View.GONE );
                    }
                    if ( yearTextView != null )
                    {
                        yearTextView.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastTextView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeadingView != null )
                    {
                        shoutcastHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastLineView != null )
                    {
                        shoutcastLineView.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastTextView != null )
                    {
                        shoutcastTextView.setText( trackInfoShoutcast );
                        shoutcastTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeadingView != null )
                    {
                        shoutcastHeadingView.setVisibility( View.GONE );
                    }
                    if ( shoutcastLineView != null )
                    {
                        shoutcastLineView.setVisibility( View.GONE );
                    }
                    if ( shoutcastTextView != null )
                    {
                        shoutcastTextView.setVisibility( View.GONE );
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionTextView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeadingView != null )
                    {
                        descriptionHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionLineView != null )
                    {
                        descriptionLineView.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionTextView != null )
                    {
                        descriptionTextView.setText( trackInfoDescription );
                        descriptionTextView.setVisibility( View.VISIBLE );

                        // The restored scroll is posted so it runs after the new description has
                        // been laid out; a scroll before layout would be limited by the content's
                        // old size.
                        final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( descriptionHeadingView != null )
                    {
                        descriptionHeadingView.setVisibility( View.GONE );
                    }
                    if ( descriptionLineView != null )
                    {
                        descriptionLineView.setVisibility( View.GONE );
                    }
                    if ( descriptionTextView != null )
                    {
                        descriptionTextView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == DIALOG_TRACK_INFO_PROGRESS )
        {
            final AudioItem audioItem = pendingItem;
            if ( audioItem != null )
            {
                // Live streams get their info from a URL task, unless that URL is the one stored
                // as lastBadUrl, in which case the info dialog is shown at once with empty stream
                // details.
                if ( audioItem.type.isLiveStream() )
                {
                    // Skip the lookup for a URL that failed before (e.g. when the screen rotates)
                    if ( isNewUrl( audioItem.url ) )
                    {
                        pendingItem = audioItem;
                        ArtworkLoadTask task = new ArtworkLoadTask( new Audio415229FileChooserListener( this, audioItem ) );
                        currentTask = task;
                        task.execute( new String[]{audioItem.url} );
                        return;
                    }

                    onTrackInfoLoaded( audioItem, ShoutcastInfo.empty() );
                    return;
                }

                pendingItem = audioItem;
                TrackInfoListener callback = new Audio415229TrackInfoHandler( this, audioItem );

                // Bundled asset tracks are read through an asset file descriptor; a failure to
                // open it clears the lookup and posts the default track info to the main thread.
                if ( audioItem.isAsset() )
                {
                    AssetInfoTask task = new AssetInfoTask( callback );
                    currentTask = task;
                    try
                    {
                        String uri = audioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the item URL: folder "tracks"
                        // and URL "a.mp3" give "tracks/a.mp3", while a null or empty folder gives
                        // "a.mp3".
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                        task.execute( new AssetFileDescriptor[]{getAssets().openFd( path )} );
                        return;
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if ( mainHandler != null )
                        {
                            mainHandler.post( new Audio415229DefaultTrackInfo( this, audioItem ) );
                        }
                        return;
                    }
                }

                // Any other item has its metadata fetched from its URL in a background task.
                MetadataFetchTask task = new MetadataFetchTask( callback );
                currentTask = task;
                task.execute( new String[]{audioItem.url} );
                return;
            }

            // With no pending item the progress dialog is closed with a toast. The removal is posted
            // so it runs after the current prepare call.
            if ( mainHandler != null )
            {
                // With no pending item the dialog is closed with a toast from a posted failure
                // runnable.
                mainHandler.post( new Audio415229TrackInfoFailure( this ) );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem item;
        SubMenu subMenu;

        // Checks the submenu entry that matches the persisted shuffle mode.
        item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                item = subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat submenu entry defaults to "off"; ONE_TRACK and ALL_TRACKS select
                // their own entries.
                int resId = R.id.repeat_mode_off;
                switch ( repeatMode )
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem( resId );
                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Request codes 1 to 3 are the sound types used in requestStoragePermissionAndSet; code 3
        // maps to sound type 4. Only a grant starts the service, and any other code goes to the
        // superclass.
        switch ( requestCode )
        {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    startSetRingtoneService( pendingTrackIndex, 1 );
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    startSetRingtoneService( pendingTrackIndex, 2 );
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    startSetRingtoneService( pendingTrackIndex, 4 );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // The pending action is cleared whatever the answer was.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable playlist is refreshed on return: if the manager's status reads EXPANDED
        // the list is expanded again, if SAVED the saved file is reloaded with the 24-hour limit
        // (86,400,000 ms).
        if ( playlistExpandable )
        {
            AdHelper.resume();

            PlaylistStatus status = Audio415229_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylistWithMaxAge( 86400000L ); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping an instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        // A running lookup's item is saved so onCreate knows a lookup was in progress.
        if ( pendingItem != null )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
        }

        savedInstanceState.putString( "LastBad7Html", lastBadUrl );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The info dialog's scroll offset is read from its live view only while it is showing;
        // otherwise the last stored value is kept but not written.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressPending );
        savedInstanceState.putBoolean( "NeedRefreshAction", refreshNeeded );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType( this );

        // Binds with a START action and BIND_AUTO_CREATE so the service is created if needed;
        // serviceBinding blocks a second bind until onStop resets it.
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            Intent playIntent = new Intent( "com.mivorio.dev662530.app850641.audio.action.START", null, this, AudioService.class );
            playIntent.putExtra( "com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0 );
            bindService( playIntent, playbackConnection, Context.BIND_AUTO_CREATE );
        }

        // Listen for audio service broadcasts
        if ( audioServiceReceiver == null )
        {
            // Each receiver is registered with the local broadcast manager once per start; the
            // null checks prevent duplicate registration, and onStop unregisters and clears them.
            IntentFilter filter = new IntentFilter( "com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev662530.app850641.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        // Listen for ringtone being set
        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev662530.app850641.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        // Listen for playlist manager messages
        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                localBroadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        // Runs before the service connection arrives, so the controls show the idle state until
        // onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if ( playlistExpandable && !Audio415229_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        // make sure our async task doesn't outlive us
        if ( cacheStatusTask != null )
        {
            // The cache reconciliation task is cancelled and dropped.
            cacheStatusTask.cancel( true );
            cacheStatusTask = null;
        }

        if ( serviceBound )
        {
            // Unbinding and clearing both flags lets the next onStart bind again.
            unbindService( playbackConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // release view cache
        titleView = null;
        // Dropping the seek bar also ends the progress poll at its next tick, since that runnable
        // checks for it.
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady( int color, int highlightColor )
    {
        // A real swatch color paints the music controls bar; the highlight color, which may be -1,
        // becomes the control tint.
        if ( color != -1 )
        {
            toolbarColor = color;

            // Update controls panel from toolbar
            LinearLayout controlBar = ( LinearLayout ) findViewById( R.id.music_controls );
            if ( controlBar != null )
            {
                controlBar.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( highlightColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Receives the ringtone service's set and error broadcasts registered in onStart.
            String action = intent.getAction();
            if ( !"com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.mivorio.dev662530.app850641.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Dispatches on the playlist manager's broadcast actions; every case reads the shared
            // playlist fields on the main thread.
            String action = intent.getAction();
            if ( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Whether the service should adopt the loaded list is decided before the field is
                // replaced, by comparing the service's list (or its absence) with the old
                // playlist.
                boolean isServicePlaylist = false;
                if ( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist ) )
                    {
                        isServicePlaylist = true;
                    }
                }

                // The persisted modes are read before the swap and applied to the loaded list, so
                // a saved file cannot override the user's current choices.
                Playlist.RepeatMode selectedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode selectedShuffleMode = getShuffleMode();

                // The loaded Playlist object is taken from the manager's static slot; a null there
                // leaves the screen unchanged.
                Playlist loaded = Audio415229_PlaylistManager.getCurrentPlaylist();
                if ( loaded != null )
                {
                    playlist = loaded;

                    playlist.repeatMode = selectedRepeatMode;
                    playlist.shuffleMode = selectedShuffleMode;

                    // Order: the service copy is reconciled, the rows and indicators are redrawn,
                    // and the list is saved back before the service may be given the new list.
                    syncServicePlaylist( playlist );
                    updateRecyclerView();
                    updateModeIndicators();
                    savePlaylist();

                    if ( isServicePlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;    // since we just changed the playlist
                    }
                    updatePlaybackUi();

                    // A paused service on this playlist starts the blink again, as on connection.
                    if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        startBlinking();
                    }
                }
            }
            else if ( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Expansion follows the load path but does not save here (the expand intent asked
                // the manager to save) and it always stops the spinner.
                boolean isServicePlaylist = false;
                if ( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ( servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist ) )
                    {
                        isServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode selectedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode selectedShuffleMode = getShuffleMode();

                Playlist expanded = Audio415229_PlaylistManager.getCurrentPlaylist();
                if ( expanded != null )
                {
                    playlist = expanded;

                    playlist.repeatMode = selectedRepeatMode;
                    playlist.shuffleMode = selectedShuffleMode;

                    syncServicePlaylist( playlist );
                    updateRecyclerView();
                    updateModeIndicators();

                    if ( isServicePlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;    // since we just changed the playlist
                    }
                }

                stopRefreshAnimation();
            }
            else if ( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
                // nothing to do
            }
            else if ( "com.mivorio.dev662530.app850641.Audio415229.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The error names a PlaylistStatus constant; valueOf throws for a name that is not
                // one. Only an expansion error needs the spinner stopped.
                String savedState = intent.getStringExtra( "com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS" );
                if ( savedState != null )
                {
                    PlaylistStatus state = PlaylistStatus.valueOf( savedState );
                    switch ( state )
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            String action = intent.getAction();

            // are we playing our playlist?
            if ( !isPlayingCurrentPlaylist() )
                return;

            if ( "com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED".equals( action ) )
            {
                // The STATE extra must hold a PlaybackState constant name for valueOf below.
                String savedState = intent.getStringExtra( "com.mivorio.dev662530.app850641.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0 );
                switch ( AudioService.PlaybackState.valueOf( savedState ) )
                {
                    // Preparing shows the new now-playing text, switches to the pause button and
                    // resets the time to zero.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;

                    // Stopped resets the controls and clears the title unless it already shows the
                    // no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;

                    // Playing refreshes the full playback UI, which also restarts the progress
                    // poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // Seek position is applied to the bar and time text, when the bar exists.
                    int seekPos = intent.getIntExtra( "com.mivorio.dev662530.app850641.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPos );
                    setCurrentTimeText( TimeFormat.format( seekPos ) );
                }
            }
            else if ( "com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // Empty or missing text becomes the no_track placeholder; a non-empty text is
                // blanked when the service is stopped and the title does not show the placeholder.
                String nowPlaying = intent.getStringExtra( "com.mivorio.dev662530.app850641.extra.NOW_PLAYING_TEXT" );
                if ( nowPlaying != null && nowPlaying.length() != 0 )
                {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString( R.string.no_track );
                }
                setTrackTitle( nowPlaying );
            }
            else if ( !"com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED".equals( action )
                    && "com.mivorio.dev662530.app850641.broadcast.ERROR".equals( action ) )
            {
                // TRACK_CHANGED causes no change here; ERROR shows its message, when present, as
                // the title.
                String message = intent.getStringExtra( "com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE" );
                if ( message != null )
                {
                    setTrackTitle( message );
                }
            }
        }
    }

    // Reconciles the cache service's item states with the playlist and the player
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Runs off the main thread and reads playlist, cacheService and audioService directly; it
         * walks every row until cancelled, returns whether any cache state changed, and
         * onPostExecute redraws the rows when one did.
         */
        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean changed = false;
            if ( playlist != null && cacheService != null )
            {
                // Storage availability and network connectivity are each read once for the whole
                // pass.
                boolean storageReady = NetworkChecks.isAvailable();
                boolean canDownload = NetworkChecks.isConnected();
                if ( audioService != null )
                {
                    boolean isServicePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item for the isSameAs checks.
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem audioItem = playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs( currentItem );
                            if ( cacheService.isTracked( uri ) )
                            {
                                CacheItem cacheItem = cacheService.getCacheItem( uri );
                                // A cached entry whose file is gone or whose storage is
                                // unavailable is marked not downloaded; an entry in the DOWNLOADED
                                // state is confirmed as downloaded when its file exists, or reset
                                // to NONE otherwise.
                                if ( cacheItem.cached )
                                {
                                    if ( !( storageReady && isCachedFileReady( cacheItem.fileName ) ) )
                                    {
                                        cacheService.setDownloaded( uri, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( storageReady && isCachedFileReady( cacheItem.fileName ) )
                                    {
                                        cacheService.setDownloaded( uri, true );
                                    }
                                    else
                                    {
                                        cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }

                                // Queued downloads start only when connected, and only for
                                // downloadable items that are not live streams.
                                CacheItem.CacheState state = cacheItem.state;
                                if ( canDownload && state == CacheItem.CacheState.QUEUED )
                                {
                                    if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                                    {
                                        cacheService.download( audioItem.url );
                                    }
                                }
                                else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( !isServicePlaylist || !isCurrent ) )
                                {
                                    // A row still marked playing or streaming but no longer the
                                    // service's current track in this playlist is set to STOPPED.
                                    cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }

                            // The current row takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it unchanged.
                            if ( isServicePlaylist && isCurrent )
                            {
                                if ( audioService.isPlaying() )
                                {
                                    cacheService.setStatus( uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
                                    changed = true;
                                }
                                else if ( audioService.isPaused() )
                                {
                                    cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; the continue statements skip
                    // rows that need no change, so changed is set only for rows that were updated.
                    int count = playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem audioItem = playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String uri = audioItem.url;
                            if ( cacheService.isTracked( uri ) )
                            {
                                CacheItem cacheItem = cacheService.getCacheItem( uri );
                                if ( cacheItem.cached )
                                {
                                    if ( storageReady && isCachedFileReady( cacheItem.fileName ) )
                                    {
                                        continue;
                                    }
                                    cacheService.setDownloaded( uri, false );
                                }
                                else
                                {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                    {
                                        continue;
                                    }
                                    if ( storageReady && isCachedFileReady( cacheItem.fileName ) )
                                    {
                                        cacheService.setDownloaded( uri, true );
                                    }
                                    else
                                    {
                                        cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task uses the raw AsyncTask types.
            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object o )
        {
            Boolean changed = ( Boolean ) o;
            // Rows are redrawn only for a finished, uncancelled pass that changed something, and
            // only while the recycler view exists.
            if ( !isCancelled() && changed && recyclerView != null )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
