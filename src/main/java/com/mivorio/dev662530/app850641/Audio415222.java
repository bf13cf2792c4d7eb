/*
 * Shows a list of audio tracks with a music control bar and per-track context menus, and passes
 * playback, download, ringtone and track-info requests to background services. onStart binds
 * AudioService and registers local broadcast receivers, and onStop undoes both. On connect,
 * playerConnection either hands the activity's playlist to the service or adopts the service's
 * copy when it is the same list, then runs any pending autoplay. Playlist loading, expansion and
 * saving go to Audio415222_PlaylistManager as intents, and their results come back as broadcasts
 * to PlaylistManagerReceiver; AudioServiceReceiver applies playback broadcasts only while the
 * service is playing this activity's list. Shuffle and repeat modes live in shared preferences and
 * are copied onto both the local and the service playlist.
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
import android.text.format.DateUtils;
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

public class Audio415222 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
	 * using the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Passed to AudioStrings.getTitle to build fallback share text when no track text could be
	 * formed.
	 */
	int fallbackStatus = -1;
	/**
	 * Pending sound request: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. It survives
	 * the confirm dialog, the system settings screen and the permission prompt, so each callback
	 * knows which sound to set.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist row waiting for the permission chain; reset to -1 together with
	 * permissionRequestCode whenever the chain ends or is refused.
	 */
	private int permissionTrackIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * Starting tint for control icons and time labels; applyToolbarTheme replaces it with theme or
	 * toolbar-swatch colors.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat when their mode is off; derived from the theme's secondary text
	 * color in applyToolbarTheme.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * Set by playerConnection; onDestroy clears it, while onServiceDisconnected leaves it in
	 * place.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True between a bindService call and its connection, so that onStart does not start a second
	 * bind while one is pending.
	 */
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInActionBar = false;
	/**
	 * Visibility the next blink tick gives the elapsed-time label; the blink runnable flips it on
	 * every tick.
	 */
	private boolean blinkVisible = false;
	private int toolbarColor;
	private final Handler handler = new Handler();
	/**
	 * Request to start track 0 once both playlist and service exist; consumed by playerConnection
	 * or refreshPlaylistAdapter.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu built refreshMenuItem;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu; saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Content view of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	View trackInfoView;
	/**
	 * True while the track-info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; saved as a parcelable so that a recreated activity
	 * can restart the fetch.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against stream URLs by isNewErrorHtml; a live stream whose URL equals it gets empty
	 * Shoutcast info without a network fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the track list is expanded at runtime through the playlist manager rather than built
	 * straight from the resource arrays.
	 */
	private boolean playlistExpandable;

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means nothing to autoplay.
	 */
	private int autoPlayTrackIndex = -1;

	private Playlist playlist;

	private AudioCacheApi playbackTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Blinks the elapsed-time label while paused: each tick shows or hides it according to
	 * blinkVisible. stopTitleBlink stops the timer and makes the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);
	/**
	 * Moves the seek bar and elapsed time to the service position, then reposts itself 1000 ms
	 * later only while the service is playing. Pausing or stopping therefore ends the loop, and
	 * updatePlayerControls restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means no position is known, so the label falls back to
					// "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Last text given to setTrackTitle. It is saved in instance state, and other code compares it
	 * with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Connection for AudioService. On connect it refreshes the controls, restarts blinking if this
	 * list is paused, reconciles playlists and then runs any queued autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service itself; the later steps check
			// audioService for null before using it.
			ServiceBinder s = (ServiceBinder) binder;
			audioService = (AudioService)s.serviceRef.get();
			serviceBound = true;
			updatePlayerControls();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this activity's list, parked
				// at index 0 without auto-starting.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else {
					// When the service already holds this list, the service's instance replaces
					// the local one so that the current index and playback state shown in the
					// adapter come from the service. A different, non-empty service list is left
					// alone.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit track from the launch intent outranks a plain autoplay request. Both
				// are cleared, so autoplay happens once per request.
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
			// Indicators reflect the stored preferences, not the service, so they stay correct
			// even when the service is playing another list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference, which lets
			// playTrack rebind later.
			serviceBound = false;
		}
	};
	/**
	 * Connection for AudioCacheService; playbackTask is dropped when that service disconnects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService)sb.serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first, and then this screen's own cache file is
			// merged into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio415222_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playbackTask = null;
		}
	};

	/**
	 * Builds the share line for an item. A title with any of artist, album or year becomes "title
	 * (details)"; remote items append their URL after a space; an item without a title falls back
	 * to its URL. For example, title "Song", artist "Ann", no album and year "1999" gives "Song
	 * (Ann, 1999)". The text is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details are joined with ", " in the fixed order artist, album, year, starting
				// from the first one present.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				text = title;
			}
			else {
				String fileName = item.url;
				if (fileName != null && fileName.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Step two of setting a sound. The code and track are stored first because the rationale
	 * dialog and the system prompt answer later, through callbacks. If permission is already
	 * granted, the sound is set at once and the pending state is cleared.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission yet
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							// OK and Cancel share this listener, so the button id tells them
							// apart; anything other than OK abandons the request.
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored code is passed so that
										// onRequestPermissionsResult can map the answer back to a
										// sound type.
										ActivityCompat.requestPermissions(Audio415222.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Same code-to-type mapping as onRequestPermissionsResult: 1 ringtone, 2 notification,
			// 3 alarm.
			switch (requestCode) {
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Step one when the app may not change system settings: after confirmation, opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * the chain from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev662530.app850641"));
								startActivityForResult(settingsIntent, 50);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Uses the stored track index, since the permission callback carries only the code. Pending
	 * state is cleared for every code, including ones handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty results array means the request was interrupted, so nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Checks run in this order, and each failure shows a long toast and returns: external storage
	 * mounted, playlist present, valid row, not a live stream, telephony present for ringtones.
	 * When all pass, SetRingtoneService receives the item, the playlist folder and the ringtone
	 * type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					// Live streams can never be assigned as a ringtone
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Alarm is tested first; any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only a reported phone type of NONE,
	 * as on a device without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the allowed age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.action.LOAD", null, this, Audio415222_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415222_playlist.json");
		loadIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Receives the result of a track-info fetch. It clears the task and pending item at once so
	 * that saved state will not restart the fetch, then does all dialog work in a runnable posted
	 * to the activity's handler, which was created on the main thread with the activity.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newLine = System.getProperty("line.separator");
					// ShoutcastInfo.empty() is compared by reference, and both that sentinel and null
					// give a dialog without the Shoutcast section. A serverStatus of 0 reads as
					// offline, and anything else reads as online.
					if (info != null && info != ShoutcastInfo.empty()) {
						// With a stream title, the dialog title becomes the item title, a blank
						// line, then the stream title.
						trackInfoTitle = (info.getStreamTitle().length() > 0) ? item.title + newLine + newLine + info.getStreamTitle() : item.title;
						trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for every track shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.url);
				}
			});
		}
	}

	/**
	 * In shuffle mode only the tint changes and the current drawable is kept; sequential mode
	 * restores the shuffle icon and the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list, reshuffling it when turning shuffle on, then to the
	 * service's list. The service list is reshuffled only when there is no local list or
	 * hasSameOrder reports that its order differs from the local one. The mode is then committed
	 * under PLAYLIST_MODE, and a toast is shown when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					// For repeat-all, the second setColorFilter call replaces the first, so the
					// icon ends up in the active tint.
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat needs no reordering: the mode is set on the service and on the local
	 * list, shown, and committed under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace the visible text instead of queueing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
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
	 * The same listener receives BUTTON_POSITIVE and BUTTON_NEGATIVE; dismissing by back or an
	 * outside touch calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause shows only when playback is running and the service is playing this list; otherwise
	 * play shows. Button views are looked up lazily when not yet cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		int playButtonVisibility;
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (showPause) {
			playButtonVisibility = View.GONE;
		}
		else {
			playButtonVisibility = View.VISIBLE;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playButtonVisibility);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; null or an equal value gives false.
	 */
	private boolean isNewErrorHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Turns AudioService broadcasts into control updates. The early return drops every broadcast
	 * while the service is playing a different list, so this screen's bar keeps showing its own
	 * idle state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED".equals(action)) {
				String stateArg = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateArg);
				switch (state) {
					// Preparing shows the pause button ahead of actual playback and resets
					// progress to zero for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// The seek bar may have been dropped by onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked unless it already reads "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so that the playing-row marker follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev662530.app850641.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". Non-empty text is blanked while the service is
				// stopped, unless the title already reads "no track", so a stopped bar does not
				// show a track title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev662530.app850641.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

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
	 * Handles playlist-manager results. restartPlayer is worked out before the local list is
	 * replaced: it is true when the service has no list or its list matches the list this screen
	 * had before the broadcast, and false when no service is bound.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean restartPlayer = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
			if ("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Modes come from preferences and override whatever the loaded file stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through a static current playlist rather than
				// through intent extras.
				Playlist currentPlaylist = Audio415222_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// Only a service that was idle or already on this list is switched to the new
					// instance, restarting from index 0.
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio415222_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name. Only an expansion error stops the
					// refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Comparison state is prepared before isEqualTo is called. Callers have already
				// assigned the new list to the playlist field, so this compares the service's list
				// with the new one.
				Playlist.prepareComparison();
				if (!servicePlaylist.isEqualTo((Object)playlist)) {
					// A service playing a different list keeps it untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it still points at the service's
					// current item; otherwise the current item is looked up in the new list, first
					// as an item and then by URL. For example, a track at index 4 of the old list
					// that sits at index 6 of the new one makes 6 current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that was not found (-1) leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so that rows show playing or paused correctly after
				// the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Starts a fresh expansion. It registers an expander-built playlist as the manager's current
	 * list before sending the intent, passes the resource array ids for files, titles,
	 * descriptions and types, and asks for a save afterwards. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio415222_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio415222/playlist_850641_662530_415222";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio415222_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID", R.array.Audio415222_track_files);
		expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio415222_track_titles);
		expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio415222_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio415222_track_types);
		expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415222_playlist.json");
		expandIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call, passing the activity, which implements both adapter
	 * listener interfaces; later calls swap the adapter's playlist. It then scrolls to the row
	 * saved under "listIndex" and runs any pending autoplay.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio415222
					)
			);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll position lives in this activity's own preferences, unlike the modes, which live
		// in the shared file from getPrefs.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int scrollPos = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}
		// Pending autoplay starts only if the service is stopped, or paused on another list, so a
		// paused track of this same list is left to be resumed. The request is cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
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
	 * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev662530.app850641.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF by default. The playlist, then the service, are consulted
	 * only if preferences cannot be opened; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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

	/**
	 * Same lookup for shuffle, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's
	 * playback state and current index. Nothing is written before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * Gate for most control updates: true only when a service and a local list exist and the
	 * service's list is the same list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The manager reads the list to save from its static current playlist, so that is set before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.action.SAVE", null, this, Audio415222_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415222_playlist.json");
		Audio415222_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Builds the row menu. Each entry's group id is the action code that onContextItemSelected
	 * switches on, and its item id is the row position. An invalid row gets no entries; the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem trackItem = playlist.getItem(position);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem aItem) {
		// The item id carries the row position; -1 marks an entry that did not come from a
		// playlist row.
		int position = aItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(aItem);
		}
		int groupId = aItem.getGroupId();
		// Shows the progress dialog; onPrepareDialog then starts the fetch that suits the item.
		// The old info dialog is removed so that it is rebuilt with the new text.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					if (playlistItem.type.isLiveStream()) {
						gettingTrackInfo = playlistItem;
						removeDialog(DIALOG_TRACK_INFO);
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					else {
						gettingTrackInfo = playlistItem;
						removeDialog(DIALOG_TRACK_INFO);
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;
		}
		// Codes 1 to 3 run a permission chain: write-settings screen if needed, then the storage
		// permission, then setRingtoneFromTrack. Each step can end the chain and reset the pending
		// request.
		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					String shareText = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Text comes from buildNowPlayingText, with the screen-title fallback
							// used when that is empty.
							shareText = buildNowPlayingText(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AudioStrings.getTitle(this, fallbackStatus));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent and
			// handed to the cache service, which holds it for the download. Live streams and items
			// that cannot be downloaded are ignored.
			case 11: {
				// Download the track, then play it
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent distinct; PendingIntents
						// with the same code and equal intents are otherwise reused.
						int requestId = IdGenerator.next();
						Playlist list = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
						if (list != null) {
							playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_MANAGER_PREFIX", Audio415222_PlaylistManager.getStoragePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev662530.app850641.extra.TITLE", title);
						}
						Intent loadIntent = Audio415222_PlaylistManager.buildLoadIntent(this, "Audio415222_playlist.json");
						// A pending playlist-load intent travels inside the play intent alongside
						// the playlist id and storage prefix.
						PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingPlayIntent != null) {
							// When the cache service is bound it is called directly; otherwise a
							// DOWNLOAD intent with the autoplay extras is sent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.url, false, true, pendingPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case 12: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					// Downloading live audio streams isn't allowed
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(playlistItem.url);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", playlistItem.url);
							downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				return true;
			}
			case 13: {
				// Cancelling needs a bound cache service; without one the selection is consumed
				// and nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						audioCacheService.cancelDownload(playlistItem.url);
						return true;
					}
				}
				return true;
			}
			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause acts only when the row is the current track of the list the service is
				// playing; otherwise nothing happens.
				boolean shouldPauseTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (shouldPauseTrack) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			}
			case 17: {
				// Same guard as pause, sending the service's stop action instead.
				boolean shouldStopTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (shouldStopTrack) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}
			case 18: {
				// Rewind the track to its beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// The current track is sought to 0 and its cached progress reset; any other
					// row only has its cached progress reset, and only while the cache service is
					// bound. Rows are redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: {
				// Deletion goes through the bound cache service, or otherwise through a DELETE
				// intent.
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(playlistItem.url);
						}
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", playlistItem.url);
							startService(deleteIntent);
						}
						return true;
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(aItem);
		}
		// Cases that break out of the switch, such as a disallowed sound or a share with no item,
		// still report the selection as handled.
		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons, restores dialog and title state, reads the
	 * autoplay track and then builds the playlist by one of three routes. It leaves the manager's
	 * work alone while a load or expansion is in progress, loads the saved copy for expandable
	 * lists, and otherwise builds the list directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio415222_activity_title);
		// Inflate the music bar and set button click listeners
		ViewStub musicBarStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicBarStub != null) {
			musicBarStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the root id from its own layout file.
			musicBarStub.setInflatedId(View.NO_ID);
			if (musicBarStub.inflate() == null) {
				musicBarStub.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key has to match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			isGettingTrackInfo = gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the bar title before any service connection can replace it.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of track 0 starts off; only an explicit index from the intent is honoured.
		autoPlayPending = false;

		if (Audio415222_PlaylistManager.isLoadingOrExpanding(this)) {
			// On a fresh start the refresh flag follows expandability; after recreation the saved
			// flag is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio415222_track_types, R.array.Audio415222_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio415222_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio415222_track_types, R.array.Audio415222_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day (86,400,000 ms) normally; 0 while a track-info dialog is open or being
				// fetched.
				long maxAgeMillisecs = !showingTrackInfo && !isGettingTrackInfo ?
						DateUtils.DAY_IN_MILLIS :
						0L;
				loadPlaylist(maxAgeMillisecs);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio415222/playlist_850641_662530_415222";
				Playlist.PlaylistExpander resourceExpander = expander
						.fromResources(
								this,
								R.array.Audio415222_track_files,
								R.array.Audio415222_track_titles,
								R.array.Audio415222_track_descriptions,
								R.array.Audio415222_track_types
						);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// Non-expandable lists are built synchronously, so the adapter can be filled
				// immediately.
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout bannerAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, bannerAdContainer);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Sets active and inactive tints and applies them to the bar. -1 means resolve the active
	 * color from the toolbar theme; as an int, opaque white also equals -1 and is handled the same
	 * way. Inactive falls back to the active color when the theme cannot be resolved.
	 */
	private void applyToolbarTheme(final int color) {
		if (color == -1) {
			int themeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrap(this, themeAttr));
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrap(this, themeAttr), activeColor);
		}
		ImageView playButtonImage = (ImageView) findViewById(R.id.play);
		if (playButtonImage != null) {
			playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeColor);
		}
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(activeColor);
		}
		ImageView prevButtonImage = (ImageView) findViewById(R.id.prev);
		if (prevButtonImage != null) {
			prevButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonImage = (ImageView) findViewById(R.id.next);
		if (nextButtonImage != null) {
			nextButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButtonImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButtonImage != null) {
			// Shuffle and repeat start in the inactive tint; the indicator updaters reapply the
			// active tint when a mode is on.
			shuffleButtonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButtonImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButtonImage != null) {
			repeatButtonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(activeColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bannerAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, bannerAdContainer);
	}

	/**
	 * Cancels an in-flight info fetch so that its result is not delivered to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so the text is still saved
	 * and restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Does nothing until the time label has been looked up; otherwise stops blinking and leaves
	 * the label visible.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Refreshes the whole bar. The seek bar is looked up again on each call because onStop drops
	 * it. When this list is playing, it sets range, position, labels and the seek listener, and
	 * restarts progressUpdater while playing. Otherwise it disables the bar and shows the "no
	 * track" state.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when none is shown yet or it
					// reads "no track", so an error message stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags seek the service only when it plays this list; otherwise only
						// the label moves.
						if (fromUser && audioService != null) {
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

	/**
	 * Moves the local cursor, then asks the service to play that row. The item is taken from the
	 * adapter, so nothing is sent before the adapter exists or while no service reference is held.
	 * Rebinding happens when a disconnect cleared serviceBound while audioService still held a
	 * reference.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", position);
				startService(startIntent);
				// Dropping the cached title view makes the next update look it up again.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	@Override
	public void onItemClick(int aTrackIndex) {
		if (aTrackIndex < 0) {
			return;
		}
		playTrack(aTrackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Dispatches bar buttons. Play sends the current index, or 0 without a list. Previous and next
	 * go to the service when it plays this list and otherwise only move the local cursor. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Before the menu exists the request is only remembered; onCreateOptionsMenu replays it.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Keeps the share action only when shareInActionBar is set, and the refresh action only when
	 * needRefreshAction is set, replaying a deferred spinner request once the refresh item exists.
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
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null) {
				MenuItem modeSubItem;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeSubItem = submenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					modeSubItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeSubItem != null) {
					modeSubItem.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null) {
				MenuItem modeSubItem;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						modeSubItem = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						modeSubItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						modeSubItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						modeSubItem = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (modeSubItem != null) {
					modeSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries leave handled false, so the item is also passed to the superclass, whose
	 * result decides the return value. Repeat entries count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem)
	{
		boolean handled = false;
		switch (aItem.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String text = "";
				// Share text comes from the service's current track, then from the local list's
				// current item, then from the screen-title fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null) {
						if (nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlaying);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AudioStrings.getTitle(this, fallbackStatus));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so that the refreshed list
				// reopens at the same row.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				// Scrolls only when the service is on this list and has a track; otherwise a toast
				// says there is none.
				if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack())
					recyclerView.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			if (!super.onOptionsItemSelected(aItem))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during configuration changes and reset in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and playback state on every pause so that refreshPlaylistAdapter
		// can restore them.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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

	/**
	 * Binds the service with a START action unless already bound or binding, and registers each
	 * local receiver once. updatePlayerControls then shows the idle state until the connection
	 * arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev662530.app850641.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev662530.app850641.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev662530.app850641.Audio415222.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable lists are saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && ! Audio415222_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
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
		// Cached views are dropped so that later updates look them up again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A -1 color keeps the bar's background; the opposing color always goes through
	 * applyToolbarTheme, where -1 means the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int opposingColor) {
		if (color != - 1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(opposingColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On return to the screen, an expandable list is expanded again when the manager's last status
	 * is EXPANDED, or reloaded with a one-day age limit when it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistState = Audio415222_PlaylistManager.readStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistState == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reconciles the cache service's records with files on disk and with playback. The activity
	 * field has to be set before execute, because doInBackground reads the activity's playlist and
	 * services from the worker thread. The result reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio415222 activity;

		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean isAvailable = NetworkChecks.isAvailable();
				boolean downloadAllowed = NetworkChecks.isConnected();
				if (activity.audioService != null) {
					// nowPlaying is the service's current item only for this list, and the empty
					// item otherwise.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int audioItemCount = activity.playlist.size();
					// The loop checks isCancelled before each row so that a cancel in onStop ends
					// it early.
					for (int i = 0; i < audioItemCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(nowPlaying);
							if (activity.audioCacheService.isTracked(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
								// An entry marked cached whose file is gone is marked not
								// downloaded. When NetworkChecks.isAvailable() is false,
								// mediaExists is false without the file being checked.
								if (cacheItem.cached) {
									boolean mediaExists = isAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
											new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() :
											false;
									if (!mediaExists) {
										activity.audioCacheService.setDownloaded(fileName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean mediaExists = isAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
											new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() :
											false;
									if (mediaExists) {
										activity.audioCacheService.setDownloaded(fileName, true);
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued rows start downloading only while connected; rows marked
								// playing or streaming that are no longer current become STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									// Live streams are never downloaded
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.url);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrent) {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; any other state leaves it
							// unchanged.
							if (isCurrentPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(fileName, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// With no service bound, only the file checks run.
					int audioItemCount = activity.playlist.size();
					for (int i = 0; i < audioItemCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.url;
							if (activity.audioCacheService.isTracked(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
								if (cacheItem.cached) {
									boolean mediaExists = isAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
											new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() :
											false;
									if (!mediaExists) {
										activity.audioCacheService.setDownloaded(fileName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean mediaExists = isAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
											new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() :
											false;
									if (mediaExists) {
										activity.audioCacheService.setDownloaded(fileName, true);
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
		 */
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Builds the info dialog around an inflated view kept in trackInfoView for onPrepareDialog.
	 * Cancelling the progress dialog cancels the running fetch and removes itself, but only when a
	 * task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackInfo = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				result = progressDialog;
			}
			break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * Runs on every showDialog, including after recreation. It fills the info dialog from the
	 * trackInfo fields and starts a fetch each time the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Skipped when the dialog is not meant to be open or its view is missing.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together only when the value
				// is non-empty, and are hidden together otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll position is restored in a posted runnable so that it runs
							// after layout; only the description branch restores it.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem infoItem = gettingTrackInfo;
				if (infoItem != null) {
					// Live streams fetch Shoutcast info, unless their URL matches lastBadHtml, in
					// which case empty info is shown at once.
					if (infoItem.type.isLiveStream()) {
						if (isNewErrorHtml(infoItem.url)) {
							gettingTrackInfo = infoItem;
							ArtworkLoadTask shoutcastTask = new ArtworkLoadTask(new Audio415222FileChooserListener(this, infoItem));
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{ infoItem.url });
						} else {
							showTrackInfo(infoItem, ShoutcastInfo.empty());
						}
						break;
					}
					gettingTrackInfo = infoItem;
					Audio415222TrackInfoHandler listener = new Audio415222TrackInfoHandler(this, infoItem);
					// Assets open from the playlist folder when one is set, so folder "audio" and
					// file "a.mp3" give "audio/a.mp3". If the asset cannot be opened, default info
					// is posted and the pending state is cleared.
					if (infoItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = infoItem.url;
							String assetFolder = playlist != null ? playlist.folder : null;
							String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio415222DefaultTrackInfo(this, infoItem));
							}
						}
						break;
					}
					// Every other item has metadata fetched from its URL.
					MetadataFetchTask streamTask = new MetadataFetchTask(listener);
					trackInfoTask = streamTask;
					streamTask.execute(new String[]{ infoItem.url });
				}
				else {
					// With no pending item, for example after recreation, the progress dialog is
					// removed and a toast tells that no track info was found.
					if (handler != null) {
						handler.post(new Audio415222TrackInfoFailure(this));
					}
				}
			}
			break;
		}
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared helper with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio415222_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Request 50 returns from the write-settings screen. If writing is now allowed and a request
	 * is pending, the chain continues to the storage permission; otherwise the pending request is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
