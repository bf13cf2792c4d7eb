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
import android.graphics.drawable.Drawable;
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
 * The activity is the click listener for the transport and mode buttons and, through refreshList,
 * passes itself to PlaylistAdapter three times as context, row-click listener and context-menu
 * listener.
 */
public class Audio415221 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Managed dialog ids: showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start a fetch,
     * and showTrackInfo later removes it and shows DIALOG_TRACK_INFO with the fetched text.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to AudioStrings.getTitle to build the fallback share text when no track description
     * is available.
     */
    int shareIconId = -1;

    /**
     * Storage permission request codes; 1, 2 and 3 stand for ringtone, notification sound and
     * alarm sound, matching context menu groups 1 to 3 and the switch in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE1 = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE2 = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE3 = 3;
    /**
     * Kept apart from 1 to 3 so onActivityResult can tell the return from the system
     * write-settings screen from other results.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper for isParentReachable.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    private int toolbarColor;
    /**
     * Which sound request (1, 2 or 3) and which playlist row are waiting on a permission; -1 in
     * both means nothing is pending, and every exit path of the chain sets them back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    // Placeholder colour (0xDFFFFFFF) until the toolbar theme supplies one.
    private int textColor = -536870913;

    /**
     * Colour for the shuffle and repeat icons in their inactive look; applyThemeColors derives it
     * from the toolbar theme, falling back to textColor.
     */
    private int accentColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call in
     * flight so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu entries are added and whether their groups act; at
     * their default false the ringtone, notification, alarm and share entries stay hidden.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareOptionShown = false;

    /**
     * The visibility the blink runnable applies on its next tick; it flips after every tick, so
     * the current time label alternates between shown and hidden.
     */
    private boolean progressVisible = false;

    /**
     * Created with the activity, so runnables posted to it from task callbacks run on the UI
     * thread where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int initialRotation = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime and cleared nowhere else, so a
            // tick before the first lookup does nothing.
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Row to play once the service and playlist are ready, read from the "AutoPlayTrack" intent
     * extra; -1 means none, and it is reset after first use so a rebind or refresh does not play
     * it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Background task that reconciles the cache service's record for each playlist URL with the
     * files on disk and with what the playback service is doing. Its activity field must be set
     * before execute, since doInBackground reads the playlist and both services through it; the
     * Boolean result says whether any status changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio415221 activity;

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread; the adapter is refreshed only when the task was not cancelled
            // and at least one cache status was changed.
            if (! isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            // Without both a playlist and the cache service there is nothing to reconcile, so the
            // task returns false.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A stored file only counts as present when NetworkChecks.isAvailable() is true
                // and the cache item names a file that exists; otherwise the checks below treat it
                // as missing.
                boolean isWiFi = NetworkChecks.isAvailable();
                boolean isConnected = NetworkChecks.isConnected();
                if (activity.audioService != null) {
                    // When the service is playing some other playlist, currentItem is the empty
                    // item, so isSameTrack is false for every row of this list.
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on each row so onStop's cancel(true) ends the loop early.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isSameTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // The entry claims to be cached but its file is gone, so the
                                // cached flag is cleared.
                                if (cacheItem.cached) {
                                    boolean isFilePresent = isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (! isFilePresent) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFilePresent = isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (isFilePresent) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries resume downloading only while connected, and only
                                // for downloadable items that are not live streams.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isOurPlaylist || !isSameTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; this runs even for URLs the
                            // cache service does not track.
                            if (isOurPlaylist && isSameTrack) {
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
                    // We don't know which track is currently selected so we
                    // need to check our entire playlist against what's cached.
                    int size = activity.playlist.size();
                    // In this branch the playback service is unknown, so play states are left
                    // alone and only the cached-file checks are made.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean isFilePresent = isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (! isFilePresent) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFilePresent = isWiFi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (isFilePresent) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }
    };

    /**
     * Held so onStop can cancel a running sync.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved and restored so the description
     * stays where the user left it after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; it is saved as "GettingTrackInfo", and when it
     * comes back in onCreate the playlist is reloaded with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose lookup failed, restored from the "LastBad7Html" key; volatile
     * so a write from any thread is seen by isNewUrl on the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the track resources must be expanded by the playlist manager service; it decides
     * whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the service and playlist are ready; onCreate starts it at
     * false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh action, null until the menu exists or when the action was removed;
     * startProgressWhenReady remembers a refresh animation requested before the menu was built.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheApi cacheRequest;
    private AudioService audioService;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the steps below check
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are redrawn right away so the seek bar, times and title match whatever the
            // service was already doing when the screen bound.
            updateControls();
            debugSeekBar();
            // A paused service sends no new state broadcast, so the blink for the paused state is
            // started here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no playlist yet, so it takes this screen's playlist starting
                // from index 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(shouldAutoStart());
                } else {
                    // Same playlist identity: the activity adopts the service's instance so its
                    // current index and playback state match what is playing, and the adapter is
                    // pointed at it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Our playlist was lost but the service still has it.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(shouldAutoStart());
                        shouldAutoStart();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                shouldAutoStart();
                // A requested autoplay is consumed here once the service is available, and both
                // markers are cleared so a later rebind does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after binding because the stored modes are read with the
            // playlist and service now in place.
            updateRepeatAndShuffleIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The current cache record file is set before the screen's own cache file is merged
            // into the service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio415221_cache.dat");
            shouldAutoStart();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheRequest = null;
            shouldAutoStart();
        }
    };

    // Fixed build-time flags.
    private static boolean debugSeekBar() {
        return false;
    }

    /**
     * Returns a fixed value and has no side effects, so calls that ignore the result change
     * nothing.
     */
    private static boolean shouldAutoStart() {
        return false;
    }

    private static boolean shouldUpdateControls() {
        return true;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * Builds the row menu: each entry's group id picks the action and its item id carries the row
     * index, which onContextItemSelected decodes. Rows outside the playlist get no entries; a null
     * item gets a generic header and no track info entry; the ringtone entry also requires a phone
     * radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row; -1 means the entry did not come from a row, so the
        // superclass handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 manage downloads, 14 to
        // 18 control playback and 19 removes a cached file.
        switch(item.getGroupId()) {
            case 1:
                // The ringtone chain needs system-settings write access first; if it is missing
                // the settings screen is opened and onActivityResult resumes the chain with the
                // stored type and row.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE1, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE2, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE3, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE3, index);
                    }
                }
                break;
            case 4:
                // Shares a plain text line describing the chosen row; with no playlist or no item
                // a toast explains why, and errors with an empty message are dropped silently.
                if (shareAllowed) {
                    String errorMessage = null;
                    Intent shareIntent = null;
                    String message;
                    if (playlist != null) {
                        AudioItem foundItem = playlist.getItem(index);
                        if (foundItem != null) {
                            message = describeTrack(foundItem);
                            // describeTrack wraps its text in the listening_to string, so this
                            // fallback is used only when that formatted result comes out empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AudioStrings.getTitle(this, shareIconId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        errorMessage = getString(R.string.error_no_playlist);
                    }
                    if (errorMessage != null) {
                        if (errorMessage.length() > 0) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to choose and start the fetch; the old info
                        // dialog is removed so it is rebuilt with a fresh view.
                        pendingItem = audioItem;
                        removeDialog(DIALOG_TRACK_INFO);
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem itemToCache = playlist.getItem(index);
                    // Download then play: only downloadable items that are not live streams
                    // qualify.
                    if (itemToCache != null && itemToCache.isDownloadable() && ! itemToCache.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator;
                        // PendingIntents that differ only in extras would otherwise match and the
                        // newer one would overwrite the older.
                        int requestCode = IdGenerator.next();

                        Playlist playlistToPlay = playlist;
                        String title = itemToCache.title;
                        // This PLAY intent is what the cache service fires once the download
                        // finishes; it names the row, player type 0, the playlist id, the manager
                        // prefix and, when present, the title.
                        Intent startIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            startIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        startIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_MANAGER_PREFIX", Audio415221_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev662530.app850641.extra.TITLE", title);
                        }

                        // A second PendingIntent lets the playback service ask the playlist
                        // manager to load the saved playlist file if it needs the list before
                        // playing.
                        Intent loadIntent = Audio415221_PlaylistManager.loadIntent(this, "Audio415221_playlist.json");
                        startIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay flag and
                            // PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(itemToCache.url, false, true, autoplayIntent);
                            } else {
                                Intent cacheServiceInterface = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceInterface.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", itemToCache.url);
                                cacheServiceInterface.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", true);
                                cacheServiceInterface.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheServiceInterface);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(Audio415221.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem itemToCache = playlist.getItem(index);
                    // Download only, with autoplay off; the same bound-or-intent choice as group
                    // 11 is made.
                    if (itemToCache != null && itemToCache.isDownloadable() && ! itemToCache.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(itemToCache.url);
                        } else {
                            Intent cacheServiceInterface = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceInterface.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", itemToCache.url);
                            cacheServiceInterface.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);
                            startService(cacheServiceInterface);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemToCache = playlist.getItem(index);
                    if (itemToCache != null) {
                        audioCacheService.cancelDownload(itemToCache.url);
                    }
                }
                break;
            // Both groups simply start playback of the chosen row, as a row click does.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when the row is the current track of the playlist the service is
                // playing; autostart is turned off first so the service does not resume on its
                // own.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 17:
                // Stop, with the same current-track check as pause.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Rewinds the row: for the track being played the service seeks to 0 and the cache
                // progress is cleared; for any other row only the stored cache progress is
                // cleared, which needs the cache service. Rows are redrawn only when something was
                // reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Removes the cached file, through the bound service or a DELETE intent naming the
                // URL.
                if (playlist != null) {
                    AudioItem itemToUncache = playlist.getItem(index);
                    if (itemToUncache != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(itemToUncache.url);
                        } else {
                            Intent cacheServiceInterface = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceInterface.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", itemToUncache.url);
                            startService(cacheServiceInterface);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups report true even when a disabled flag made them do nothing, so the menu
        // event is consumed.
        return true;
    }

    /**
     * Builds the share line for one item. With no title the URL is used alone; otherwise the title
     * gets a parenthesised list of whichever of artist, album and year are set, then the URL for
     * remote items. Example: title "Song", artist "A", year "1999", no album, local item gives
     * "Song (A, 1999)". The text is always placed into the listening_to string, even when it is
     * empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The pending type and row are stored first, because both the rationale dialog and
     * onRequestPermissionsResult read them rather than their parameters.
     */
    private void requestSoundPermission(int requestCode, int index) {
        pendingRequestType = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first; OK asks
            // for the permission, Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    // showConfirmDialog gives both buttons this one listener, so which tells OK
                    // from Cancel.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio415221.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                        break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        break;
                    }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio415221.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the sound is set immediately and the pending request is
            // cleared, since no callback will come.
            switch(requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.action.LOAD", null, this, Audio415221_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415221_playlist.json");
        loadIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Task callbacks call this, so the dialog work is posted to the main handler. The task and
     * pending item are cleared at once so a cancel of the progress dialog no longer finds a task
     * to stop.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty ShoutcastInfo is compared by identity; it and null both mean no
                    // stream metadata, so only the item's title is shown.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream's current title goes under the item title after a blank line,
                        // which takes two line separators.
                        String branch = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + branch + branch + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream block line by line: online status when status is
                        // non-zero, current and unique listeners, peak, maximum and bitrate, each
                        // line ended by the platform separator except the last.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + branch;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + branch;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + branch;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + branch;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides their sections;
                    // only title, stream block and description come from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }

    }

    /**
     * True for a non-null URL that differs from the last failed one; a null URL counts as not new,
     * so onPrepareDialog shows the empty info without fetching.
     */
    private boolean isNewUrl(String url) {
        return (url != null && ! url.equals(lastFailedUrl));
    }

    /**
     * Records the pending request and asks the user to open the system screen that grants this
     * package permission to write settings; onActivityResult with REQUEST_WRITE_SETTINGS continues
     * the chain, while Cancel or back clears it.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestType = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev662530.app850641"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                break;
            }
            }
        }
        , new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored; the shared Toast has its text replaced and is shown
     * again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 means derive the text colour from the toolbar theme; if the theme
     * attribute is missing, textColor keeps its earlier value. The accent is the theme's secondary
     * text colour with textColor as fallback. Transport buttons and time labels get textColor,
     * while shuffle and repeat get the accent as their inactive look until updateShuffleIcon or
     * updateRepeatIcon marks them active.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrap(this, toolbarThemeId));
                textColor = primaryColor;
            }
        } else {
            textColor = primaryColor;
        }
        accentColor = textColor;

        int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrap(this, toolbarThemeId), textColor);
        }

        ImageView button;

        button = (ImageView) findViewById(R.id.play);
        if (button != null) { button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN); }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) { button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN); }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) { trackTitle.setTextColor(textColor); }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(textColor); }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) { button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN); }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) { button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN); }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) { button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) { button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) { totalTime.setTextColor(textColor); }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and a phone radio when setting a ringtone; each failure shows a toast naming the
     * sound type. The work itself is done by SetRingtoneService, which receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(Audio415221.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio415221.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio415221.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtone = new Intent(Audio415221.this, SetRingtoneService.class);
                    setRingtone.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtone.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtone.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtone);
                }
            }
        }
    }

    /**
     * The label is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the seek bar and current time each second while the service plays: it re-posts itself
     * on the seek bar every 1000 ms and stops re-posting once the service is no longer playing. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                debugSeekBar();
            }
        }
    };

    private SeekBar seekBar;

    /**
     * The playlist's current index is set before any check, so the row moves even if playback
     * cannot start. Nothing is sent when the adapter has no item at that row or the service is not
     * bound.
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
        if (item == null || audioService == null) {
            return;
        }

        // The service takes this playlist from index 0 with autostart off, and the PLAY intent
        // then names the row to play.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        sendIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", index);
        // startService keeps the service running after this screen unbinds.
        startService(sendIntent);

        // Forces setTrackTitle to look up the title view again.
        titleView = null;

        // When not bound yet, binding with the same intent makes onServiceConnected redraw the
        // controls; when bound they are redrawn now.
        if (! serviceBound) {
            serviceBinding = true;
            bindService(sendIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and every caller in this class passes one of the three handled
     * types.
     */
    private String getSoundTypeName(int soundType) {
        int messageResourceId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageResourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageResourceId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(messageResourceId);
    }

    /**
     * statusText keeps the last title even when the view is missing; it is saved in the instance
     * state and compared with the no_track string to decide when a title may be replaced.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) { titleView = (TextView) findViewById(R.id.track_title); }
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. An empty shell carrying the
     * storage key, modes and owner class is placed in the manager's shared slot first, so the
     * EXPAND service finds it; the service then fills it, saves it to the JSON file and answers
     * with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio415221_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio415221/playlist_850641_662530_415221";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio415221_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID", R.array.Audio415221_track_files);
        expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio415221_track_titles);
        expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio415221_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio415221_track_types);
        expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415221_playlist.json");
        expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only rebinds it to the current playlist, then
     * scrolls back to the row saved under "listIndex" by savePlaylistState.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio415221);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null) {
            int lastIndex = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // A pending autoplay starts only if the service is stopped or is paused on another
        // playlist, so a track already running is not interrupted; the request is cleared whether
        // or not it fired.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file shared by the screens that use this name; it holds the shuffle and
     * repeat modes, while getPreferences holds this screen's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev662530.app850641.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode with OFF as the default when the key is missing; an unknown
     * stored name makes valueOf throw. The playlist, then the service, are consulted only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current track; commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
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

    /**
     * True only when the bound service holds a playlist with the same identity as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M, apps holding the write-settings permission have it from install, so only M
     * and later must ask the user.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone radio; only PHONE_TYPE_NONE counts
     * as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears it. With no service or
     * another playlist playing, everything is reset to 0:00 and the no_track title, and the rows
     * are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null || ! isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            // The service's now-playing text replaces the title only when none is shown or it
            // still reads no_track, so newer text from broadcasts is not overwritten.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String positionText;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                positionText = TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
                positionText = "0:00";
            }
            setCurrentTime(positionText);

            duration = audioService.getDuration();
            positionText = duration != -1 ? TimeFormat.format(duration) : "0:00";
            setTotalTime(positionText);

            // Starts the once-per-second progress updates only while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on each call; it seeks only when this playlist is the one
        // playing, but always shows the dragged time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible: pause while this screen's playlist is playing,
     * play otherwise.
     */
    private void updatePlayControls(boolean playing) {
        boolean isPlaying = (playing && isPlayingThisPlaylist());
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

    /**
     * The playlist is handed over through the manager's shared slot before the SAVE request
     * starts, since the service reads it from there.
     */
    private void savePlaylist() {
        Intent storeIntent = new Intent("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.action.SAVE", null, this, Audio415221_PlaylistManager.class);
        storeIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415221_playlist.json");
        Audio415221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(storeIntent);
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops the blink and leaves the label visible; it does nothing until the label has been
     * looked up.
     */
    private void resetBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateRepeatAndShuffleIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track if it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over when there is no service or no new list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Prepares the comparison before isEqualTo is used.
                Playlist.prepareComparison();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // The service is playing a different playlist, so it keeps its own and this
                    // list is not handed over.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's old index is kept when it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item, then by its URL. Example: old index 3 no longer matches the playing
                    // item, which sits at row 5 of the new list, so row 5 becomes current.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 || ! AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes the service's playback state so the rows show what is really
                // happening.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE keeps the icon and tints it with textColor as the active look; SEQUENTIAL and any
     * other mode reset the drawable and tint it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            Drawable icon;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(icon);
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(icon);
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one swaps to its own drawable; repeat-all and repeat-one use textColor as the active
     * tint, and OFF uses the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            Drawable icon;
            switch(repeatMode) {
                case OFF:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both the screen's playlist and the service's are updated. The service list is shuffled only
     * when its order differs from this screen's, so a list already shuffled above, such as the
     * same instance, is not shuffled a second time. The mode is stored under "PLAYLIST_MODE", and
     * a toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sets the mode on the service and the screen's playlist, redraws the icon and stores it under
     * "REPEAT_MODE" so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; backing out of
     * the dialog calls cancelCallback instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener callback, final DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, callback)
        .setNegativeButton(android.R.string.cancel, callback)
        .setOnCancelListener(cancelCallback)
        .create()
        .show();
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Follows the playback service's local broadcasts; every broadcast is dropped unless the
     * service is playing this screen's playlist, so another playlist's activity never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (! isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button is shown at once and the position is reset
                    // to 0:00 before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        shouldUpdateControls();
                        // updateControls reads the duration and restarts the per-second progress
                        // updates.
                        updateControls();
                        updatePlayControls(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        resetBlink();
                        // The title is cleared on stop unless it already reads no_track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn so each shows the current play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position jumps from the service move the seek bar directly; nothing happens
                    // when the seek bar is not looked up.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app850641.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                    return;
                }
                debugSeekBar();
                return;
            }

            if ("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped and a real title is
                // shown, the new text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // Only the ERROR action passes this test; its message, when present, replaces the
            // title.
            if (!"com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev662530.app850641.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app850641.SetRingtoneService.ERROR".equals(action);
            }
        }
    };

    /**
     * Handles the playlist manager's answers to load, expand and save requests made by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and has either no playlist or one with the same
                // identity. Example: service bound with no playlist gives true; service playing
                // another playlist gives false; no service gives false.
                boolean autoStart = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list arrives through the manager's shared slot; the stored modes
                // override whatever the file held.
                Playlist newPlaylist = Audio415221_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateRepeatAndShuffleIcons();
                    // The loaded list is saved again, with this screen's modes applied.
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdateControls();
                    updateControls();
                    debugSeekBar();
                    // A service already paused on this playlist sends no new state broadcast, so
                    // blinking starts here.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    shouldAutoStart();
                }
                return;
            }

            if ("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list fits the age limit, so the list is rebuilt from resources.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoStart = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio415221_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateRepeatAndShuffleIcons();
                    // Unlike the loaded case, no save follows, since expandPlaylist asked the
                    // manager to save after expanding.
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldAutoStart();
                }
                stopRefreshAnimation();
                return;
            }

            // Only the ERROR action passes this test; an expansion error ends the refresh
            // animation, other statuses are ignored, and an unknown status name makes valueOf
            // throw.
            if (!"com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldAutoStart();
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ActivityHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The screens that may act as this one's parent, from a string array resource.
        return Audio415221.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio415221_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires the buttons, restores the track info and menu state, then
     * picks how the playlist is obtained. The list is loaded or built here, but playback waits for
     * the service binding made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio415221_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own id instead of one set by the stub.
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate();
            if (mainView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // The layout must contain this RecyclerView; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                // A fetch was in progress when the activity was destroyed, so the playlist is
                // reloaded with maximum age 0 below.
                trackInfoPending = true;
            }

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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not busy: an expandable list is loaded from its saved file, anything
        // else is built directly from the resource arrays and shown.
        if (! Audio415221_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio415221_track_types, R.array.Audio415221_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit in milliseconds: 0 forces a rebuild while track info is shown or
                // pending; otherwise 1000 * 60 * 60 * 24 = 86,400,000, one day.
                long maxAge = showingTrackInfo || trackInfoPending ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio415221/playlist_850641_662530_415221";
                expander = expander.fromResources(this, R.array.Audio415221_track_files, R.array.Audio415221_track_titles, R.array.Audio415221_track_descriptions, R.array.Audio415221_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already working and will broadcast its result; the expandable flag is
            // recomputed only on a fresh start, since a restored one came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio415221_track_types, R.array.Audio415221_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio415221_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
                )
                .create();
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and discards the dialog, so the next request
                // builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is kept only when shareOptionShown is true. The refresh action is kept
     * while a refresh is possible, and an animation requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionShown) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running fetch and drops the service reference.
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

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch that will produce them;
     * Android calls it each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not meant to be showing or has no view.
                if (! showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when its field is
                // non-empty; the same pattern repeats for album, year, stream details and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new text has been laid
                            // out; an immediate scrollTo would work on the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams get their details from ArtworkLoadTask, unless the same URL
                    // failed last time.
                    if (item.type.isLiveStream()) {
                        String streamUrl = item.url;
                        if (isNewUrl(streamUrl)) {
                            pendingItem = item;
                            Audio415221FileChooserListener artworkListener = new Audio415221FileChooserListener(this, item);
                            ArtworkLoadTask task = new ArtworkLoadTask(artworkListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            // Don't retry if we just failed with this same url.
                            showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }
                    } else {
                        pendingItem = item;
                        Audio415221TrackInfoHandler trackInfoCallback = new Audio415221TrackInfoHandler(this, item);
                        // Packaged assets are opened from the APK, prefixed with the playlist
                        // folder when one is set, and read by AssetInfoTask. Example: folder
                        // "audio" and url "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = assetInfoTask;
                            String assetPath = item.url;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor asset = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{asset});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio415221DefaultTrackInfo(this, item));
                                }
                                return;
                            }
                        } else {
                            // Other items have their metadata fetched from their URL.
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(trackInfoCallback);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{item.url});
                        }
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Audio415221TrackInfoFailure(this));
                }
                break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the stored modes; any
     * repeat mode other than single or all checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the text colour is always passed on to
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The keys written here are the ones onCreate reads back; the scroll offset is captured only
     * while the info dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before rebuilding so refreshList can scroll back to
                // it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // isPlayingThisPlaylist implies audioService is set, so hasCurrentTrack is safe to
                // call here.
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack())
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(Audio415221.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // The share line comes from the service's now-playing text plus a remote URL, or
                // from the playlist's current item when nothing plays, or finally from the
                // screen's title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AudioStrings.getTitle(this, shareIconId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands the playlist to the service and plays its current
     * index, or row 0 without a list; pause and stop only send intents.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                sendIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                sendIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
                startService(sendIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When this playlist is not the one playing, prev and next only move the list's own
            // cursor and redraw the rows; nothing is played.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap steps the repeat mode: OFF to one track, one track to all tracks, all
            // tracks back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Saves the list position so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to the screen, a list that was expanded is rebuilt, while a saved one is reloaded
     * if less than a day old; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio415221_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Binds the playback service and registers the three local receivers; each receiver is
     * registered only when its field is null, and onStop unregisters and nulls it, so registration
     * pairs with the visible lifetime.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is still connecting.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent sendIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.START", null, this, AudioService.class);
            sendIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
            bindService(sendIntent, playbackConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app850641.Audio415221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws with the current state; if the service is not bound yet, it shows the reset
        // controls until onServiceConnected redraws them.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && ! Audio415221_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here pairs with the bind in onStart; the service keeps running if it was
        // started with startService.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Views looked up lazily are dropped so they are found again after restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The grant result carries only the request code, so the row comes from pendingTrackIndex; the
     * pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the settings screen: if write access is now granted and a request is
            // pending, the chain continues with the storage permission step; otherwise the request
            // is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
