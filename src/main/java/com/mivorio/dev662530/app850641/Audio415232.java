/*
 * Shows one playlist of audio tracks with playback controls. Playback goes through a bound
 * AudioService, downloads through AudioCacheService, and playlist loading, expanding and saving
 * through the Audio415232_PlaylistManager service. The manager answers with local broadcasts,
 * which PlaylistManagerReceiver turns into a new playlist, a service sync and a redrawn list.
 * onStart binds the player and registers the local receivers, and onStop undoes both and saves an
 * expandable playlist. The seek bar, times, title and buttons follow the service only while it
 * runs this same playlist, and row context menus set sounds, share, show track info or control
 * caching.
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
 * Listens to its own control buttons through onClick, and to row clicks and row context menus
 * through the PlaylistAdapter callbacks it passes to the adapter as this.
 */
public class Audio415232 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	// Context menu groups.
	private static final int CONTEXT_MENU_ID_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm group ids 1, 2 and 3 also serve as permission request
	 * codes: setSoundWithPermission passes them to requestPermissions, and
	 * onRequestPermissionsResult switches on them to pick the RingtoneManager type.
	 */
	private static final int CONTEXT_MENU_ID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ID_ALARM = 3;
	private static final int CONTEXT_MENU_ID_SHARE = 4;
	private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
	/**
	 * Cache and music player groups are handled in onContextItemSelected. As with every group
	 * here, the menu item id carries the row position and the group id carries the action.
	 */
	private static final int CONTEXT_MENU_ID_CACHE__PLAY = 11;
	private static final int CONTEXT_MENU_ID_CACHE__ADD = 12;
	private static final int CONTEXT_MENU_ID_CACHE__STOP = 13;
	private static final int CONTEXT_MENU_ID_MUSIC_PLAYER__PLAY = 14;
	private static final int CONTEXT_MENU_ID_MUSIC_PLAYER__RESUME = 15;
	private static final int CONTEXT_MENU_ID_MUSIC_PLAYER__PAUSE = 16;
	private static final int CONTEXT_MENU_ID_MUSIC_PLAYER__STOP = 17;
	private static final int CONTEXT_MENU_ID_MUSIC_PLAYER__REWIND = 18;
	private static final int CONTEXT_MENU_ID_CACHE__DELETE = 19;

	// Dialog ids.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialog API: showDialog and removeDialog take them, and onCreateDialog
	 * and onPrepareDialog switch on them. They live in a separate number space from the context
	 * menu groups, so sharing the value 2 does not clash.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it stays
	 * apart from the permission request codes 1 to 3.
	 */
	private static final int REQUEST_PERMISSION_SYSTEM_WRITE_SETTINGS = 50;

	/**
	 * Background for the music controls frame, taken from onToolbarSwatchReady when it reports a
	 * color other than -1.
	 */
	private int toolbarColor;

	private static boolean enabled = true;

	/**
	 * Static, so every instance shares one helper; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText", and checks against the no_track string decide whether a title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * Filled by playerConnection and cleared in onDestroy; nearly every caller null-checks it
	 * because binding completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is registered in onStart only while its field is null, and is unregistered and
	 * nulled in onStop, so null means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, the cache actions fall back to starting AudioCacheService with explicit
	 * intents instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated afresh each time onCreateDialog builds the info dialog, filled in onPrepareDialog,
	 * and read in onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The info dialog content is kept in fields rather than only in views, so onSaveInstanceState
	 * can store it and onCreate can put it back after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is outstanding. It is saved as
	 * "GettingTrackInfo" so a recreated activity can resume the request.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewBadHtml against a stream url and saved as "LastBad7Html"; volatile makes a
	 * write on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager service rather than straight from resources.
	 * It decides loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both a playlist and a service exist; the request is consumed
	 * by playerConnection or refreshPlaylistView.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null when the menu is not built yet or lacks the item.
	 */
	private MenuItem refreshItem;
	// Whether to start the refresh animation once the refresh menu item exists.
	private boolean refreshAnimating;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
	 * as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is meant to be visible; both of its buttons set it false.
	 */
	boolean showingTrackInfo;
	/**
	 * May be swapped for the service's own Playlist object when both describe the same list, so
	 * the two then share current index and order.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheBinder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AudioStrings.getTitle for the fallback share text.
	 */
	int appIndex = -1;
	/**
	 * Together with pendingTrackIndex, holds a sound request across permission dialogs and the
	 * settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so successive messages change its text instead of creating
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colors start at the value shown and are replaced by applyThemeColors; controls tinted
	 * before that call use the starting value.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and disconnect or unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * bindRequested stops onStart and playTrack from issuing a second bind while one is in flight;
	 * onStop resets it with serviceBound.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Flipped by every blink tick; its current value picks the next visibility.
	 */
	private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate; -1 means it was not read.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	// Implement ServiceConnection for communication with service.
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef yields the service; the later
			// checks treat a null result as no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			// Reflect the state of the service.
			refreshPlayerUi();

			// If the player is running this playlist, and it is paused,
			// then start blinking the time display.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Reconciles the lists. If the service holds a non-empty list that is the same
			// playlist, the activity adopts the service's object; if the service has no list, it
			// gets ours. If the service plays some other non-empty list, nothing changes.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service list matches our activity list, then switch to the service list.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						// startIndex 0 with auto-start off lets the service hold the list without
						// binding alone starting playback.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no list, so give it our list, and tell it to not start playing.
					audioService.setPlaylist(playlist);
					// Same rule as above: the service gets the list but must not start playing
					// just because it was bound.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// If the user selected a track to auto-play from the notification or some other page,
				// then start playing that track.
				if (autoPlayTrack >= 0) {
					// An explicit autoPlayTrack wins over pendingAutoPlay. Both are cleared so the
					// request plays once even if the connection callback runs again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The icons follow the saved preferences, not the service's modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder pattern as the player connection. setCurrentFile runs before
			// mergeCacheFile, so this activity's cache file is merged into "audio_cache.dat".
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio415232_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag and cacheBinder are reset here.
			cacheBound = false;
			cacheBinder = null;
		}
	};

	// Toggles the visibility of the current time, to blink it while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current flag, then flips it. Starting from false, the sequence
			// is invisible, visible, invisible and so on.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Polls the service once a second. It reschedules itself on the seek bar only while the
	 * service reports playing, so the chain ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int currentPos = audioService.getPosition();
				// A position of -1 means the service has none; the bar gets -1, which the widget
				// clamps to its minimum, and the time reads 0:00.
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setCurrentTimeText(TimeFormat.format(currentPos));
				}
				else {
					seekBar.setProgress(currentPos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text as title plus whichever of album, artist and year are non-empty, in that
	 * order. For example, title "Song", no album, artist "Band", year "1999" gives "Song (Band,
	 * 1999)", and a title with no extras gives just "Song".
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumPresent = album != null && album.length() > 0;
				boolean artistPresent = artist != null && artist.length() > 0;
				boolean yearPresent = year != null && year.length() > 0;
				// A parenthesis is added only when at least one extra field exists, so there is
				// never an empty "()".
				if (albumPresent || artistPresent || yearPresent) {
					label = title + " (";
					if (albumPresent) {
						label += album;
						if (artistPresent) {
							label += ", " + artist;
						}
						if (yearPresent) {
							label += ", " + year;
						}
					}
					else if (artistPresent) {
						label += artist;
						if (yearPresent) {
							label += ", " + year;
						}
					}
					else if (yearPresent) {
						label += year;
					}
					label += ")";
				}
				else {
					label = title;
				}
				// Remote items also get their url, after a space. For example, "Song (Band)"
				// becomes "Song (Band) " followed by the url.
				if (item.isRemote()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.url;
				}
			}
			else {
				// Without a title the url stands alone, and an item with neither title nor url
				// yields an empty label.
				String location = item.url;
				if (location != null && location.length() > 0) {
					label = item.url;
				}
			}
		}
		// Even an empty label is wrapped in the listening_to format string.
		return getString(R.string.listening_to, label);
	}

	private void setSoundWithPermission(int requestType, int trackIndex) {
		// The pending fields are stored first, because the rationale dialog and
		// onRequestPermissionsResult read them later, after this method has returned.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		int permission = ContextCompat.checkSelfPermission(this,
				   Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog's OK button requests the permission with the stored request
				// type as the request code; Cancel, any other button, or dismissing the dialog
				// drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface
						   .OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio415232.this,
										   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										   pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						   requestType);
			}
		}
		else {
			// Permission is already granted, so the sound is set at once. For example, type 2 maps
			// to TYPE_NOTIFICATION, and other types do nothing but still clear the pending
			// request.
			switch (requestType) {
				case CONTEXT_MENU_ID_RINGTONE:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_ID_NOTIFICATION:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ID_ALARM:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager service to load the saved JSON playlist; success or failure returns as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
		final Intent managerIntent = new Intent(
				   "com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.action.LOAD",
				   null,
				   this,
				   Audio415232_PlaylistManager.class);

		// Playlist particulars.
		managerIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415232_playlist.json");
		// onCreate passes 0 while info dialog state is being restored, and otherwise 86400000,
		// which is 24 hours in milliseconds; onRestart passes 86400000.
		managerIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The fetch state is cleared first, so a state save after this point no longer records an
		// outstanding request.
		infoTask = null;
		pendingItem = null;

		// Show the info on the UI thread.
		if (handler != null) {
			// All dialog and field work is posted to the main thread handler, so this method can
			// be called from any thread.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Ensure we close the progress dialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String description;
					// The empty check compares by reference against ShoutcastInfo.empty(), so only
					// that exact object counts as no info.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						String title;
						// With a stream title, the title becomes item title, two line separators,
						// then the stream title; otherwise it is the item title alone.
						if (info.getStreamTitle().length() > 0) {
							title = item.title + lineSep + lineSep + info.getStreamTitle();
						}
						else {
							title = item.title;
						}
						trackInfoTitle = title;
						// The status reads online for any nonzero info.status, followed by the
						// listener, peak, maximum and bitrate lines.
						description =
								   getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSep +
												  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
												  getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
												  getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
												  getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						description = "";
					}

					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those sections; the scroll offset restarts at the top.
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle drawable in the secondary color, and SHUFFLE keeps the current
	 * drawable in the primary color. Any other mode sets the drawable and secondary tint and
	 * returns before the shared tint step.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the activity list, then the service list, the icon, the saved preference and finally
	 * the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Update the playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service playlist.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only when its order differs from the activity list,
			// or when there is no activity list. When both fields point to one object that was
			// just shuffled, it is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Save state
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedShuffleMode on the next click already
				// reads the new mode.
				ed.commit();
			}
		}

		// Show confirmation click Toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain repeat drawable in the secondary color, and ONE_TRACK the repeat-one
	 * drawable in the primary color. ALL_TRACKS uses the plain drawable, and its final tint is the
	 * primary color applied after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The service is told first, then the activity list, then the icon, and the mode is
		// persisted under "REPEAT_MODE".
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// Save state
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		// Show confirmation click Toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers back presses and outside touches.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				   .setMessage(message)
				   .setPositiveButton(android.R.string.ok, onClickListener)
				   .setNegativeButton(android.R.string.cancel, onClickListener)
				   .setOnCancelListener(onCancelListener);

		builder.create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playback counts here only when the service is running this playlist, so exactly one of
		// play or pause is visible. The buttons are looked up lazily, in case they were not found
		// earlier.
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null url that differs from lastBadHtml; a null url never counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Needs a bound cache service and a non-empty file name; the file is checked at the path the
	 * cache service builds for it.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				   && new File(cacheService.getCachePath(fileName)).exists();
	}

	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		// As in setSoundWithPermission, the request is stored before the dialog so
		// onActivityResult can resume it after the settings screen.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the system write-settings screen for this package; the result
						// comes back to onActivityResult with
						// REQUEST_PERMISSION_SYSTEM_WRITE_SETTINGS.
						Intent manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						manageWriteIntent.setData(Uri.parse("package:com.mivorio.dev662530.app850641"));
						startActivityForResult(manageWriteIntent, REQUEST_PERMISSION_SYSTEM_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Null or empty messages show nothing; the toast is created on first use with empty
			// text and reused after that.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int primaryColorValue) {
		// -1 means the color comes from the toolbar theme's primary text color. If that theme
		// attribute does not resolve, primaryColor keeps its previous value.
		if (primaryColorValue == -1) {
			int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrap(this, themeResId));
			}
		}
		else {
			primaryColor = primaryColorValue;
		}
		// The secondary color starts as the primary, then the toolbar theme's secondary text color
		// replaces it, with the primary passed along to the theme lookup.
		secondaryColor = primaryColor;

		int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrap(this, themeResId), primaryColor);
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
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat get the secondary color here regardless of their mode, until
		// updateShuffleIcon or updateRepeatIcon runs again.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	private void setAsRingtoneOrSound(int trackNo, int ringtoneType) {
		// Checks run in order: external storage mounted, valid index, non-null item, not a live
		// stream, and, for ringtones only, a phone radio. Each failure shows a toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackNo)) {
					item = playlist.getItem(trackNo);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are allowed without telephony; only the
					// ringtone type needs a phone.
					if (!hasPhoneService()) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					// Start the service, which will copy the file, and then set it as the ringtone.
					Intent intent = new Intent(this, SetRingtoneService.class);
					// SetRingtoneService copies the file and applies it; its RINGTONE_SET or ERROR
					// broadcast reaches SetRingtoneReceiver.
					intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up only while the cached reference is null.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Seek to the specified track.
	private void playTrack(int trackNo) {
		// Moves the playlist's current index before anything else, so the index changes even when
		// no service is available to play.
		if (playlist != null) {
			playlist.setCurrentIndex(trackNo);
		}

		// The item comes from the adapter, not the playlist, and playback needs both an item and a
		// service.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(trackNo)) : null;
		if (item != null && audioService != null) {
			// The service is handed the list with auto-start off; the play intent with TRACK_INDEX
			// is what actually starts the track.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// Start playing the selected track immediately.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", trackNo);
			startService(playIntent);

			// Ensure the next refresh looks up the title view.
			titleView = null;
			// When not bound, the bind reuses the play intent and the method returns;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Lazily caches the current-time view, like setTotalTimeText.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and later no_track
	 * checks see the newest text.
	 */
	private void setTrackTitle(String title) {
		// Ensure the saved status text is correct.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void expandPlaylist() {
		// Built on the application context, so the manager intent does not carry this activity as
		// its context.
		final Intent managerIntent = new Intent(
				   "com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.action.EXPAND",
				   null,
				   getApplicationContext(),
				   Audio415232_PlaylistManager.class);

		// Playlist particulars.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// The expander describes the playlist to build: storage key, automatic expansion, the
		// saved shuffle and repeat modes, and this class as owner.
		builder.storageKey = "Audio415232/playlist_850641_662530_415232";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();

		// Hand the playlist to the manager before starting it.
		Audio415232_PlaylistManager.setLoadedPlaylist(builder.build());

		// The built playlist is handed over through a static setter before the service starts, so
		// the manager finds it when the intent arrives. The intent carries the resource array ids
		// of files, titles, descriptions and track types.
		managerIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID", R.array.Audio415232_track_files);
		managerIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio415232_track_titles);
		managerIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
				   .Audio415232_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
				   .Audio415232_track_types);

		managerIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415232_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handling does not
		// call savePlaylist.
		managerIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service to expand the playlist.
		startService(managerIntent);

		// Stopped by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status, or in onStop.
		startRefreshAnimation();
	}

	/**
	 * Returns at once when there is no recycler view.
	 */
	private void refreshPlaylistView() {
		// If recycler view is null, there is nothing to do.
		if (playlistView == null) {
			return;
		}

		// Create an adapter for this playlist.
		if (playlistView.getAdapter() == null) {
			// The adapter is created once, with this activity as context and both listeners; later
			// calls just swap its playlist.
			playlistView.setAdapter(new PlaylistAdapter(
					   this,
					   this,
					   this,
					   playlist,
					   R.layout.audio_list_row_audio415232));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position comes from the activity's own preferences, written by
		// savePlaybackPosition, not from the named prefs file that holds the modes.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int firstVisibleItem = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		if (playlist != null && audioService != null) {
			// If the user selected a track to auto-play from the notification or some other page,
			// then start playing that track.
			if (autoPlayTrack >= 0) {
				// Auto-play only starts when the service is stopped, or paused on another list, so
				// it does not interrupt a track that is playing.
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed whether or not it was played.
				autoPlayTrack = -1;
			}
			else {
				// With no explicit track and no pendingAutoPlay, nothing more is done.
				if (!pendingAutoPlay) {
					return;
				}
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * A named preferences file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev662530.app850641.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Read the saved repeat mode from preferences.
		SharedPreferences prefs = getPrefs();
		// Enum.valueOf never returns null; it throws on an unknown name. So the fallback chain
		// below runs only when getPrefs returns null, and a missing key yields OFF.
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Read the saved shuffle mode from preferences.
		SharedPreferences prefs = getPrefs();
		// Same pattern as getSavedRepeatMode; a missing "PLAYLIST_MODE" key yields SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Called from onPause and before a refresh.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, position 0 is saved.
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// The playback state name and current index are stored with the list
						// position.
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Needs both objects, and compares lists with isSamePlaylist rather than by reference.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions grant the permission at
		// install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		// Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
		// one.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return
				   (telephonyManager == null ||
							  telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshAnimation() {
		// The animation is the refresh item's expanded action view. Without the item, the flag
		// defers it until onCreateOptionsMenu runs.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
		else {
			// If there is no refresh item yet, start the animation as soon as the menu is created.
			refreshAnimating = true;
		}
	}

	/**
	 * Clearing the flag also cancels a deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up on every call; when it is missing, the whole update is
		// skipped, play and pause buttons included.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Reflect the state of the service.
			if (audioService != null && isPlayingThisPlaylist()) {
				// While the service runs this playlist, the bar's maximum is the track duration
				// and its progress the current position.
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service text replaces the title only when none is showing or the title
					// reads no_track, so an error text set by the receiver stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// -1 from getPosition or getDuration shows as 0:00.
					int currentPos = audioService.getPosition();
					int totalDuration;
					String time;
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						time = TimeFormat.format(currentPos);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						time = TimeFormat.format(totalDuration);
					}
					else {
						time = "0:00";
					}
					setTotalTimeText(time);

					// Keep the progress updated while playing.
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek the service, and only while it still runs this playlist.
				// The time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else { // Service is not playing this playlist.
				// The service is not on this list, so the bar is disabled, everything is zeroed,
				// blinking stops and rows are redrawn without a playing state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetBlink();

				// Refresh the recycler, so that we reflect the non-playing state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		// Hands the current playlist to the manager through the static setter before starting the
		// SAVE action; the PLAYLIST_SAVED reply needs no handling.
		final Intent managerIntent = new Intent(
				   "com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.action.SAVE",
				   null,
				   this,
				   Audio415232_PlaylistManager.class);

		managerIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415232_playlist.json");

		Audio415232_PlaylistManager.setLoadedPlaylist(playlist);

		// Start the service to save the playlist.
		startService(managerIntent);
	}

	private void resetBlink() {
		// Stop blinking the time display.
		if (blinkTimer != null && currentTimeView != null) {
			// Needs both the timer and the time view. The view is forced visible because a blink
			// tick may have left it hidden.
			blinkTimer.stop();

			// Make sure we show the current time.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Makes the service take this playlist, keeping the track it is currently on.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Callers have already assigned newPlaylist to the playlist field, so the equality check
		// compares the service list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepareComparison is called before isEqualTo.
				Playlist.prepareComparison();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					// A service on a different playlist keeps its own list; the method returns
					// without calling setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is reused when its item there matches the service's
					// current item. For example, index 3 holding the current item X puts the new
					// list at 3.
					int trackNo = servicePlaylist.getCurrentIndex();
					if (trackNo == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNo), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							// Search for the exact match first, then for a location match.
							trackNo = newPlaylist.indexOf(trackItem);
							// Otherwise the item is searched in the new list, first as an exact
							// item and then by url. For example, X found at 5 gives index 5, and
							// not found gives -1, which leaves the index alone.
							if (trackNo == -1) {
								trackNo = newPlaylist.indexOf(trackItem.url);
							}
						}
						else {
							trackNo = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackNo)) {
						newPlaylist.setCurrentIndex(trackNo);
					}
				}
				// The new list copies the service's playback state whenever the service had a
				// list.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no list or matched; it gets the new list with
			// startIndex 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as the recycler's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id, which onContextItemSelected reads back
		// as the track index.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				// The info entry appears only for a non-null item; without one the header falls
				// back to a generic title.
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Each sound or share entry depends on its own flag, and ringtone also needs a phone
			// radio.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio415232_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_PERMISSION_SYSTEM_WRITE_SETTINGS: {
				// Only the write-settings request is handled. If writing is now allowed and a
				// request is pending, it moves on to the storage permission step; otherwise the
				// request is dropped.
				if (canWriteSettings()) {
					if (pendingRequestType != -1) {
						if (pendingTrackIndex != -1) {
							setSoundWithPermission(pendingRequestType, pendingTrackIndex);
						}
					}
				}
				else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		// super runs for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// A null view is ignored.
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands over the current list and plays its current index, or 0 without a
				// playlist, with player type 0.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service runs this list, previous and next go to it; otherwise only the
			// playlist's index moves and the rows redraw, with no playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio415232.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio415232.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
			// playlist field.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int selection = item.getItemId();
		// The item id holds the row position; -1 is passed to super.
		if (selection == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case CONTEXT_MENU_ID_RINGTONE: {
				if (ringtoneEnabled) {
					// On API 23 and up, write-settings access comes first and storage permission
					// second; each of the three sound groups follows the same path.
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_ID_RINGTONE, selection);
					}
					else {
						requestWriteSettingsPermission(CONTEXT_MENU_ID_RINGTONE, selection);
					}
				}
				return true;
			}
			case CONTEXT_MENU_ID_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_ID_NOTIFICATION, selection);
					}
					else {
						requestWriteSettingsPermission(CONTEXT_MENU_ID_NOTIFICATION, selection);
					}
				}
				return true;
			}
			case CONTEXT_MENU_ID_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_ID_ALARM, selection);
					}
					else {
						requestWriteSettingsPermission(CONTEXT_MENU_ID_ALARM, selection);
					}
				}
				return true;
			}
			case CONTEXT_MENU_ID_SHARE: {
				// The intent stays null on failures, so only a built share intent is started.
				intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selection);
						if (audioItem != null) {
							String trackInfo = buildTrackLabel(audioItem);
							if (trackInfo.length() == 0) {
								// Fall back to a share string with only the app name.
								trackInfo = getString(R.string.listening_to, AudioStrings.getTitle(this, appIndex));
							}
							// A plain-text ACTION_SEND lets the user pick any app that can take
							// the text.
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", trackInfo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}
			case CONTEXT_MENU_ID_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selection);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = audioItem;
						// Removing the old info dialog makes the next one be built fresh in
						// onCreateDialog.
						removeDialog(DIALOG_TRACK_INFO);
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			case CONTEXT_MENU_ID_CACHE__PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selection);
					// Only downloadable, non-live items can be cached; each cache action returns
					// true even when it did nothing.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a new request code from IdGenerator, so the
						// system does not merge it with an earlier one for the same service.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// The play intent names the track index, playlist id, manager action
						// prefix and title, so the service can play once the download ends.
						Intent playIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", selection);
						playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_MANAGER_PREFIX", Audio415232_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TITLE", title);
						}
						// A nested PendingIntent lets the receiver reload this activity's playlist
						// file through the manager.
						Intent loadIntent = Audio415232_PlaylistManager.createLoadIntent(this, "Audio415232_playlist.json");
						playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_LOAD_INTENT",
								   PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a play PendingIntent, no download is started.
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service gets the call directly; otherwise a DOWNLOAD
						// intent asks AudioCacheService to autoplay when done.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
						}
						else {
							intent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case CONTEXT_MENU_ID_CACHE__ADD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selection);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Same bound-or-intent choice as above, but with autoplay off.
						if (cacheService != null) {
							cacheService.download(audioItem.url);
							return true;
						}
						intent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;
			}
			case CONTEXT_MENU_ID_CACHE__STOP: {
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(selection);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				return true;
			}
			// Play and resume both restart through playTrack.
			case CONTEXT_MENU_ID_MUSIC_PLAYER__PLAY:
			case CONTEXT_MENU_ID_MUSIC_PLAYER__RESUME: {
				playTrack(selection);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case CONTEXT_MENU_ID_MUSIC_PLAYER__PAUSE: {
				// Pause and stop act only on the row that is current in a list the service is
				// running, and keep auto-start off.
				if (audioService != null && playlist != null
						   && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			case CONTEXT_MENU_ID_MUSIC_PLAYER__STOP: {
				if (audioService != null && playlist != null
						   && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			case CONTEXT_MENU_ID_MUSIC_PLAYER__REWIND: {
				// On the current row, rewind seeks the service to 0 and also clears the cached
				// progress. On any other row, only the cached progress is reset, which needs the
				// cache service.
				if (audioService != null && playlist != null) {
					boolean modified = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(selection), 0);
						}
						modified = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(selection), 0);
						modified = true;
					}

					// Rows are redrawn only when something changed.
					if (modified) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case CONTEXT_MENU_ID_CACHE__DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selection);
					if (audioItem != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent
						// carries the url.
						if (cacheService != null) {
							cacheService.deleteFromCache(audioItem.url);
							return true;
						}

						intent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for registering the local receivers in onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio415232_activity_title);
		// The music controls are inflated from a stub; if inflation yields nothing, the stub is
		// hidden.
		ViewStub cont = (ViewStub) findViewById(R.id.music_controls);
		if (cont != null) {
			cont.setLayoutResource(R.layout.music_controls);

			// NO_ID leaves the inflated root with the id from its own layout.
			cont.setInflatedId(View.NO_ID);
			View inflatedView = cont.inflate();
			if (inflatedView == null) {
				cont.setVisibility(View.GONE);
			}
		}

		// Each control is wired to onClick only if it exists in the inflated layout.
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
		ImageButton prevIcon = (ImageButton) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setOnClickListener(this);
		}
		ImageButton nextIcon = (ImageButton) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setOnClickListener(this);
		}
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the recycler skip relayout when only item contents change.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Recover any state.
		boolean gettingTrackInfo = false;
		// State restored here mirrors the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pendingItem means an info fetch was under way, so the load below uses a zero
			// age limit.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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

			// Restore any refresh actions.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// A restored animation flag is started once the options menu creates the refresh item.
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A track to auto-play may have been passed in.
		Intent intent = getIntent();
		if (intent != null) {
			// An "AutoPlayTrack" extra selects a track to start once playlist and service are
			// ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh start never auto-plays track 0.
		pendingAutoPlay = false;

		// When the manager is idle, an expandable playlist is loaded asynchronously, and any other
		// playlist is built from resource arrays at once.
		if (!Audio415232_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio415232_track_types, R.array.Audio415232_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A zero age limit is passed while info dialog state is being restored; otherwise
				// 24 hours.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Audio415232/playlist_850641_662530_415232";
				Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this, R.array.Audio415232_track_files, R.array.Audio415232_track_titles,
						   R.array.Audio415232_track_descriptions, R.array.Audio415232_track_types);
				loadedBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loadedBuilder.shuffleMode = getSavedShuffleMode();
				loadedBuilder.repeatMode = getSavedRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				// Built in full here, with the saved modes, and shown without any broadcast.
				playlist = loadedBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start while the manager is busy, only the flags are set; the manager's
			// broadcast delivers the playlist.
			if (savedInstanceState == null) {
				playlistExpandable =
						   Playlist.isExpandable(this, R.array.Audio415232_track_types, R.array.Audio415232_track_files);
				refreshNeeded = playlistExpandable;
			}

			// If the manager is expanding the list, restart the progress indicator.
			if (Audio415232_PlaylistManager.isExpanding(this)) {
				// The manager is already expanding, so the refresh animation restarts to match.
				startRefreshAnimation();
			}
		}

		// Change the hardware buttons to affect the volume of the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Both this and onDelayedAdLoad load the banner into the same layout.
		LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, bannerAdLayout);

		// Remember the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored only when a default display exists.
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a tint.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// A new view is inflated for each created dialog, and trackInfoView always points
				// at the newest.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						   .setTitle(R.string.audio_context_menu_track_info)
						   .setView(trackInfoView)
						   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							   @Override
							   public final void onClick(DialogInterface dialog, int which) {
								   // OK or cancel both end the showing state, so a save afterwards
								   // does not reopen the dialog.
								   showingTrackInfo = false;
							   }
						   })
						   .setOnCancelListener(new DialogInterface.OnCancelListener() {
							   @Override
							   public final void onCancel(DialogInterface dialog) {
								   showingTrackInfo = false;
							   }
						   });
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and drops the pending item; with no
						// task, the cancel changes nothing else.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item appears as an always-visible action with an icon only when
		// shareMenuVisible is set; otherwise it is removed.
		if (shareMenuVisible) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a deferred animation starts
		// now that the item exists.
		if (refreshNeeded) {
			// Keep the menu item so we can switch between the downloading and refresh states.
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			// Without the item, startRefreshAnimation falls back to deferring.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, bannerAdLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running fetch and drops the service reference; unbinding happened in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		Intent intent;

		// Cases that leave handled false fall through to super, whose result is returned.
		boolean handled = false;

		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls to the current track only when the service runs this list and has a
				// track; otherwise a toast says there is none.
				if (isPlayingThisPlaylist() && audioService.hasCurrentTrack())
					playlistView.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// The repeat entries need a playlist; the shuffle entries below leave handled
				// false, so super also sees them.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.share:
				String trackInfo = "";
				// Share text prefers the service's now-playing text, unless it is empty or
				// no_track, and adds the url for remote items.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackInfo += getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += audioItem.url;
					}
				}
				else {
					// Without a current service track, the playlist's current item is labelled
					// instead.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						trackInfo = buildTrackLabel(audioItem);
					}
				}
				// An empty result falls back to the app title.
				if (trackInfo.length() == 0) {
					// Fall back to a share string with only the app name.
					trackInfo = getString(R.string.listening_to, AudioStrings.getTitle(this, appIndex));
				}
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", trackInfo);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position each time the activity leaves the foreground.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				// With a pending item, a fetch starts that suits the item's kind; with none, an
				// error runnable is posted.
				if (pendingItem != null) {
					AudioItem currentItem = pendingItem;

					if (currentItem.type.isLiveStream()) {
						// Live streams are fetched only when their url differs from lastBadHtml;
						// otherwise the dialog shows the title with empty stream info at once.
						if (isNewBadHtml(currentItem.url)) {
							pendingItem = currentItem;

							DownloadCallback downloadCallback = new DownloadCallback(this, currentItem);
							ArtworkLoadTask shoutcastTask = new ArtworkLoadTask(downloadCallback);
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{currentItem.url});
						}
						else {
							showTrackInfo(currentItem, ShoutcastInfo.empty());
						}
					}
					else {
						pendingItem = currentItem;

						TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, currentItem);
						// Asset items are read from the APK assets; others are fetched by url.
						if (currentItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
							infoTask = assetTask;
							try {
								String location = currentItem.url;
								String playlistFolder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed. For example, folder
								// "tracks" and url "a.mp3" open "tracks/a.mp3".
								String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + location : location;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e) {
								// When the asset cannot be opened, the fetch state is cleared and
								// a reset runnable is posted for the item.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new ResetRunnable(this, currentItem));
								}
							}
						}
						else {
							MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoCallback);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{currentItem.url});
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO: {
				// The info dialog is filled only while showingTrackInfo is set and its view
				// exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title shows the track_has_no_title text.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
								   getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section, with its heading, line and text, is visible only when its
					// value is non-empty; artist comes first, then album, year, stream info and
					// description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					// The saved scroll offset is applied only when a description is shown.
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Restore the saved scroll position.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the content
								// height is known.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubMenu != null) {
				// Check the current shuffle mode.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The checked shuffle entry comes from the saved preference.
				int menuId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				}
				else {
					menuId = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleModeSubMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				// Check the current repeat mode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int menuId;
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = repeatModeSubMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_ID_RINGTONE:
				// Codes 1, 2 and 3 are the context menu groups used as request codes; the track
				// comes from pendingTrackIndex, stored before the request.
				if (grantResults.length > 0
						   && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission was granted.
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_ID_NOTIFICATION:
				if (grantResults.length > 0
						   && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission was granted.
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_ID_ALARM:
				if (grantResults.length > 0
						   && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission was granted.
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Other codes go to super.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared in every case, whether granted, denied or delegated.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed after a restart, and the ad helper is resumed
		// only in that case.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus managerStatus = Audio415232_PlaylistManager.getStatus(this);
			// EXPANDED status triggers a fresh expansion; SAVED reloads with the 24-hour limit.
			if (managerStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (managerStatus == PlaylistStatus.SAVED) {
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the pending track info request.
		if (pendingItem != null) {
			// Stored only when a fetch is outstanding, so onCreate can tell whether to resume one.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is showing and has a scroll view;
		// otherwise onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position ourselves, because the dialog may be recreated.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the text in case we rotate the screen.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		// Fields are saved even when null; Bundle.getString returns null for them on restore.
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save any refresh actions.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		// Saving both refresh flags lets a recreated activity rebuild the menu as it was.
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind here, because the audio service may not be playing when we start the page.
		if (!serviceBound && !bindRequested) {
			// Binding here rather than in onCreate pairs with unbinding in onStop.
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindRequested = true;

			Intent playIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.START", null, this, AudioService.class);

			playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive broadcasts from the player service.
		if (audioReceiver == null) {
			// The player receiver takes state, now-playing text, position, track change and error
			// broadcasts.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app850641.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Receive broadcasts from the set ringtone service.
		if (ringtoneReceiver == null) {
			// Ringtone results come from SetRingtoneService.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET");
			audioFilter.addAction("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
			}
		}

		// Receive broadcasts from the playlist manager.
		if (playlistReceiver == null) {
			// Playlist manager results come with actions prefixed for this activity.
			IntentFilter filter = new IntentFilter(
					   "com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls in line with the service state, if already known.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist immediately.
		if (playlistExpandable) {
			// An expandable playlist is saved unless the manager is already saving or expanding.
			if (!Audio415232_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync task is cancelled so it stops between playlist items.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both bind flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Receivers are nulled after unregistering so onStart registers new ones.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Reset these views so they are looked up again on start.
		titleView = null;
		// Views are reset so they are looked up again after restart.
		seekBar = null;
		// Also clears a deferred animation start.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int tintColor) {
		// -1 leaves the controls frame background unchanged.
		if (backColor != -1) {
			toolbarColor = backColor;

			LinearLayout frame = (LinearLayout) findViewById(R.id.music_controls);
			if (frame != null) {
				frame.setBackgroundColor(toolbarColor);
			}
		}

		// The tint goes to applyThemeColors, where -1 means theme colors.
		applyThemeColors(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * doInBackground reads the activity through this field, so it has to be set before
		 * execute.
		 */
		Audio415232 activity;

		@Override
		protected final Object doInBackground(Object[] data) {
			// Reconciles each playlist item's cache record with the files on disk and, when a
			// service exists, with the player's state.
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// A missing file or no network both clear a cached mark; restarting queued
				// downloads needs a connection.
				boolean cachingAllowed = NetworkChecks.isAvailable();
				boolean downloadingAllowed = NetworkChecks.isConnected();

				if (activity.audioService != null) {
					// If we are running the same list as the service, synchronize the current item.
					boolean serviceRunningThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Off this playlist, the service item is a placeholder.
					AudioItem serviceItem = serviceRunningThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistCount = activity.playlist.size();
					// isCancelled is checked on each iteration, so cancelling in onStop ends the
					// loop early.
					for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); playlistIndex++) {
						AudioItem item = activity.playlist.getItem(playlistIndex);

						if (item != null) {
							String itemUrl = item.url;
							boolean serviceTrackMatches = item.isSameAs(serviceItem);

							// Stop showing the item as cached if its file has gone.
							if (activity.cacheService.isTracked(itemUrl)) {
								// A record marked cached loses that mark when its file is gone or
								// caching is not possible.
								CacheItem info = activity.cacheService.getCacheItem(itemUrl);
								if (info.cached) {
									if (!(cachingAllowed && activity.cachedFileExists(info.fileName))) {
										activity.cacheService.setDownloaded(itemUrl, false);
										modified = true;
									}
								}
								else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record not yet marked cached is marked when its
									// file exists, and otherwise reset to NONE.
									if (cachingAllowed && activity.cachedFileExists(info.fileName)) {
										activity.cacheService.setDownloaded(itemUrl, true);
									}
									else {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								// Restart queued items and stop items that are no longer playing.
								CacheItem.CacheState state = info.state;
								// QUEUED downloadable, non-live items restart when connected;
								// PLAYING or STREAMING records for other tracks become STOPPED.
								if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										   && (!serviceRunningThisPlaylist || !serviceTrackMatches)) {
									activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the player; in other player states it is left as is.
							if (serviceRunningThisPlaylist && serviceTrackMatches) {
								CacheItem.CacheState playerState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playerState = CacheItem.CacheState.STREAMING;
									}
									else {
										playerState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playerState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(itemUrl, playerState);
								modified = true;
							}
						}
					}
				}
				else { // No service.
					int playlistCount = activity.playlist.size();
					// Without a service, only the cached and DOWNLOADED marks are reconciled, as
					// above.
					for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); playlistIndex++) {
						AudioItem item = activity.playlist.getItem(playlistIndex);

						if (item != null) {
							String itemUrl = item.url;

							// Stop showing the item as cached if its file has gone.
							if (activity.cacheService.isTracked(itemUrl)) {
								CacheItem info = activity.cacheService.getCacheItem(itemUrl);
								if (info.cached) {
									if (cachingAllowed && activity.cachedFileExists(info.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(itemUrl, false);
								}
								else {
									if (info.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingAllowed && activity.cachedFileExists(info.fileName)) {
										activity.cacheService.setDownloaded(itemUrl, true);
									}
									else {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}

			// The result tells onPostExecute whether rows need redrawing.
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;

			// Rows are redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && modified && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Receiver for broadcasts sent by the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Receiver for broadcasts sent by the Audio Player Service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is running this playlist.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED".equals(action)) { // Change the button we show.
				String state = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; valueOf throws on null or unknown
				// names.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the track title and the pause button, stops blinking and
					// zeroes the position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						// Stop blinking the time display.
						resetBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped zeroes the bar and time, shows play, and blanks the title unless it
					// already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						resetBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing does a full refresh, which also restarts the progress loop.
					case Playing: // Reflect the state of the service.
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						// Stop blinking the time display.
						resetBlink();
						break;
					// Paused starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);

						// Blink the time display while paused.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}

				// Update the Play and Pause buttons in the item being played or paused.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// Every state change redraws rows so each row's play or pause state follows.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates need the seek bar, which is null from onStop until
				// refreshPlayerUi looks it up again.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev662530.app850641.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Text arriving while the service is stopped blanks the
				// title, unless it already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							   && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev662530.app850641.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Receiver for broadcasts sent by the Set Ringtone Service.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No UI change is needed for either result.
			if ("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The service counts as running this list when it has none or matches the activity's
			// list before the swap.
			if ("com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceRunningThisPlaylist = audioService != null
						   && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio415232_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					// The loaded list is adopted, but the saved shuffle and repeat modes override
					// its own.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					// Create an adapter for this playlist.
					refreshPlaylistView();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// The adopted list is saved back through the manager.
					savePlaylist();

					// A matching service gets the new object too, so both share one list.
					if (serviceRunningThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// After refreshing, blinking restarts if the service is paused on this list.
					refreshPlayerUi();

					// If the player is running this playlist, and it is paused,
					// then start blinking the time display.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, without saving or refreshing the player UI.
				boolean serviceRunningThisPlaylist = audioService != null
						   && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio415232_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					// Create an adapter for this playlist.
					refreshPlaylistView();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (serviceRunningThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The animation stops even when no list came back.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// There is nothing to do here.
			}
			else if ("com.mivorio.dev662530.app850641.Audio415232.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a PlaylistStatus name; only an expansion error
					// stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
}
