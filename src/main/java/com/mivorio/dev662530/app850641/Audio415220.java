/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, keeping the
 * seek bar, time labels, title and the play, pause, shuffle and repeat controls in step with it.
 * The playlist is either built at once from resource arrays or, when those arrays call for
 * expansion, loaded, expanded and saved by Audio415220_PlaylistManager, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers three
 * local receivers, and onStop undoes both and saves the playlist; the playlist, audioService and
 * cacheService fields are the state every handler shares. The track context menu leads through
 * onContextItemSelected to ringtone setting behind a write-settings and storage permission chain,
 * to cache downloads and playback commands, and to a track info dialog filled by background fetch
 * tasks.
 */
package com.mivorio.dev662530.app850641;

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
 * The activity is its own click listener for the transport buttons and mode indicators, and
 * refreshTrackList passes it to PlaylistAdapter three times, as context, row click listener and
 * context menu listener.
 */
public class Audio415220 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it about the "material"
	 * key.
	 */
	private static final MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Set only from onToolbarSwatchReady when a real color arrives, then painted as the background
	 * of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state and compared with the no_track string to decide whether a later update
	 * may overwrite the title.
	 */
	private String statusText;
	/**
	 * Filled when the binder connects and cleared only in onDestroy. Callers test it for null or
	 * go through isPlayingCurrentPlaylist, which is false while it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Filled by cacheServiceConnection. When it is null, the download and delete menu actions fall
	 * back to starting AudioCacheService with an intent, and cancel, rewind-progress and file
	 * checks do nothing.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a running sync cannot touch the list after the activity
	 * stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved across recreation and applied after the dialog
	 * lays out.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog, written by fillTrackInfo, saved and restored with the
	 * instance state, and shown or hidden per section by onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable, so a recreated activity still has it when the dialog is prepared again and the
	 * fetch restarts.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when a result is shown.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewHtml: a live stream's info is fetched only when its URL differs from this
	 * value. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays call for expansion. The playlist then comes from the playlist
	 * manager, is saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts once both playlist and service are available; it is cleared
	 * after use so a later reconnect does not restart playback.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh entry; startRefreshAnimation
	 * and stopRefreshAnimation expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation request made before the menu existed, so onCreateOptionsMenu can
	 * start it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; its OK button and cancel handler
	 * clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi playbackController;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Passed to AudioStrings.getTitle to build share text when neither the service nor the
	 * playlist supplies any.
	 */
	int sourceFallbackId = -1;
	/**
	 * Together with pendingRingtoneType, carries a ringtone request across the confirm dialog, the
	 * system settings screen and the permission prompt. This one holds the context menu group (1
	 * ringtone, 2 notification, 3 alarm); -1 means no request.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the chosen item, despite the name; -1 means no request.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Color filters for the controls until applyThemeColors derives them from the toolbar theme;
	 * activeTint is used for enabled modes, inactiveTint for disabled ones.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * serviceBound is set when the connection arrives and serviceBinding when bindService is
	 * called; onStart skips binding while either is true, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
	 * acts on their groups; showShareAction decides whether the share entry stays in the options
	 * menu.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareMenuItem = false;
	private boolean showShareAction = false;
	/**
	 * The visibility the blinker applies on its next tick; it flips after every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the thread that constructs the activity, so the runnables posted to it by
	 * showTrackInfoDialog and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track position from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once, by
	 * the service connection or by refreshTrackList, whichever runs with both playlist and service
	 * present.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// The binder holds the service through a reference whose get() may return null, so the
			// code below checks audioService before use.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			// Redraws the controls from the service state first, so the seek bar and title are
			// right before the playlist is reconciled.
			refreshPlaybackControls();

			// A service paused on this playlist resumes the blinking time label that a stopped
			// activity lost.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// When the service already holds this playlist, the activity adopts the
					// service's instance so the list shows the service's current track and state.
					// A different nonempty service playlist is left untouched.
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				} else {
					// The service has no playlist yet, so it gets this one without starting
					// playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track from the launching intent wins over the generic auto-play of
				// track 0; both flags are cleared so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			// Points the cache service at its current cache file and merges this activity's own
			// cache file into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio415220_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// playbackController is dropped together with the cache service.
			playbackController = null;
		}
	};

	// Toggles the current time label on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText or refreshPlaybackControls has found the time
			// view.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reposts itself only while isPlaying() is
	 * true, so pausing or stopping ends the loop, and refreshPlaybackControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						// Passing -1 leaves the bar at its minimum, because SeekBar clamps the
						// progress to its range.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio415220_activity_title);
	}

	/**
	 * Lowercasing "Audio" gives "audio", so the result is "audio_event". The call sites discard
	 * it.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the context menu groups passed on by
		// setRingtoneWithPermission; each maps to the matching RingtoneManager type. A first grant
		// result of 0 is PackageManager.PERMISSION_GRANTED, and pendingRingtoneType supplies the
		// item position.
		switch(requestCode) {
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setRingtoneFromMenu(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setRingtoneFromMenu(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setRingtoneFromMenu(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, including codes handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission to open the system
		// write-settings screen. The result code is ignored and canWriteSettings is asked again,
		// because the screen does not report the user's choice.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With settings access granted, the request continues to the storage permission
				// step.
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean canWriteSettings() {
		// Before API 23 no runtime grant is needed to write system settings.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument: -1 is
		// DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. Back or an outside touch goes to
		// the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * ringtoneType is the menu group (1 to 3) and pendingType the playlist position; they are
	 * stored first so onActivityResult can resume the request after the settings screen.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int pendingType) {
		pendingRequestCode = ringtoneType;
		pendingRingtoneType = pendingType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case -1:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package URI opens the settings entry for this application.
							intent.setData(Uri.parse("package:com.mivorio.dev662530.app850641"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						case -2:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Second step of the ringtone chain. Without storage permission it asks for it, after a
	 * rationale dialog when the platform wants one, and the answer arrives in
	 * onRequestPermissionsResult with the same request code. With permission already granted it
	 * maps group 1, 2 or 3 to a RingtoneManager type and acts at once.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button keeps the pending fields, because
							// onRequestPermissionsResult still needs them; negative clears the
							// code and falls through to clear the type, and any other button
							// clears both.
							switch(which) {
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									return;

								case -1:
									ActivityCompat.requestPermissions(Audio415220.this, new String[] {
										"android.permission.WRITE_EXTERNAL_STORAGE"
									}, pendingRequestCode);
									return;

								case -2:
									pendingRequestCode = -1;
									break;
							}
							pendingRingtoneType = -1;
							return;
						}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, requestCode);
		else {
			// A group outside 1 to 3 sets nothing, but the pending fields are still cleared.
			switch(requestCode) {
				case 1:
					setRingtoneFromMenu(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromMenu(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromMenu(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Checks in turn that external storage is mounted ("mounted" equals
	 * Environment.MEDIA_MOUNTED), that a playlist exists, that the position is valid, and that the
	 * item is not a live stream. It then hands the item, the playlist folder and the type to
	 * SetRingtoneService; the outcome arrives as a local broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromMenu(int itemIndex, int ringtoneType) {
		String s = Environment.getExternalStorageState();
		if ("mounted".equals(s)) {
			if (playlist != null) {
				AudioItem audioItem = (AudioItem)null;
				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					// Each failed check shows its own long toast; the messages for live streams
					// and missing storage name the sound kind through getRingtoneLabel.
					if (audioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
							getRingtoneLabel(ringtoneType)
						}), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == 1)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
				getRingtoneLabel(ringtoneType)
			}), Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds the share sentence for one item. Example: title "Song", artist "A", empty album and
	 * year "1999" give "Song (A, 1999)", and a remote item then gets " " and its URL appended.
	 * With an empty title only the URL is used, and a null item gives an empty string. Every path
	 * ends wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String s = "";
		if (audioItem != null) {
			s = audioItem.title;
			if (s != null && s.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistValid = artist != null && artist.length() > 0;
				boolean domainValid = album != null && album.length() > 0;
				boolean yearValid = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album and year is
				// nonempty, and the separators join only the present parts.
				if (artistValid || domainValid || yearValid) {
					s += " (";
					if (artistValid) {
						s += artist;
						if (domainValid)
							s += ", " + album;
						if (yearValid)
							s += ", " + year;
					} else if (domainValid) {
						s += album;
						if (yearValid)
							s += ", " + year;
					} else if (yearValid)
						s += year;
					s += ")";
				}
				String path = audioItem.url;
				if (audioItem.isRemote()) {
					if (s.length() > 0)
						s += " ";
					s += path;
				}
			} else {
				s = audioItem.url;
				if (s == null || s.length() <= 0)
					s = "";
				else
					s = audioItem.url;
			}
		}
		return getString(R.string.listening_to, new Object[] {
			s
		});
	}

	/**
	 * 1, 2 and 4 are the RingtoneManager values for ringtone, notification and alarm; any other
	 * value throws IllegalArgumentException, so callers must pass one of those.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		switch(ringtoneType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private boolean hasTelephony() {
		// "phone" is Context.TELEPHONY_SERVICE. A phone type of 0 is
		// TelephonyManager.PHONE_TYPE_NONE; a missing manager still counts as having telephony.
		TelephonyManager tm = (TelephonyManager)getSystemService("phone");
		if (tm != null) {
			int tmPhoneType = tm.getPhoneType();
			if (tmPhoneType == 0)
				return false;
		}
		return true;
	}

	/**
	 * False while either the service or the playlist is missing; otherwise the playlist's
	 * isSamePlaylist decides, even when the service holds no playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playlistsMatch = false;
		if (audioService != null && playlist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			playlistsMatch = playlist.isSamePlaylist(svcPlaylist);
		}
		return playlistsMatch;
	}

	private boolean cachedFileExists(String path) {
		// A file counts only when the cache service is connected and the path is nonempty; the
		// name is resolved to a full path by the service before checking the disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Prepares the dialog fields for a stream or a track without fetched tags. The stream title,
	 * when present, follows the item title after an empty line. Artist, album and year are cleared
	 * so their dialog sections hide, and the description always comes from the item.
	 */
	private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		String shoutcast;
		// ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as
		// no statistics.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (shoutcastInfo.getStreamTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// A nonzero shoutcastInfo.status reads as online. Each statistic takes its own line.
			shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
				getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Builds the controls and list, restores saved fields, and either builds the playlist at once
	 * from resources or asks the playlist manager for it. It finishes by binding the volume keys,
	 * loading the ad and applying the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio415220_activity_title);
		ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady looks that root up again by R.id.music_controls.
			placeholder.setInflatedId(View.NO_ID);
			if (placeholder.inflate() == null)
				placeholder.setVisibility(View.GONE);
		}
		// The transport buttons are looked up only after the controls stub has been inflated, and
		// each listener is attached only when its view exists in the layout.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean isRestore = false;
		// This local shadows the field; it is also forced to true when an info fetch was pending,
		// and only decides the maximum age passed to loadPlaylist.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			isRestore = true;
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before the service reconnects, so the last title shows at
			// once.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the playlist manager is already busy, no new request is started; its result will
		// still reach PlaylistManagerReceiver once onStart registers it.
		if (!Audio415220_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio415220_track_types, R.array.Audio415220_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Asks for the saved playlist with a maximum age of 86400000 ms, which is 24 × 60
				// × 60 × 1000, one day. A value of 0 is passed when a track info dialog was
				// showing or being fetched.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.storageKey = "Audio415220/playlist_850641_662530_415220";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio415220_track_files, R.array.Audio415220_track_titles, R.array.Audio415220_track_descriptions, R.array.Audio415220_track_types);
				playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshTrackList();
			}
		} else {
			// After recreation the saved flags are kept; only a fresh start derives them again
			// from the resource arrays.
			if (!isRestore) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio415220_track_types, R.array.Audio415220_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio415220_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// The hardware volume keys adjust playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdView);
		// "window" is Context.WINDOW_SERVICE; the display rotation is recorded once at creation.
		Display d = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (d != null)
			rotation = d.getRotation();
		// -1 means no toolbar text color yet, so the tints come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info and dialog 3 the progress while it is fetched. Both are
		// removed with removeDialog instead of dismissed, so they are rebuilt the next time they
		// are shown.
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and forgets the item, so
						// no result dialog follows.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;

			default:
				return super.onCreateDialog(id);
		}
	}

	private void startTimeBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void stopTimeBlinking() {
		// Stopping also forces the label visible, so blinking never leaves it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds the audio service and registers the audio, ringtone and playlist receivers with the
	 * local broadcast manager. Each receiver is created only when its field is null, and onStop
	 * nulls them again, so each start registers them once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while a bind is in flight or already active.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev662530.app850641.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the start action; the PLAY and context-menu intents send
			// the same value.
			intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.mivorio.dev662530.app850641.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentfilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET");
			intentfilter.addAction("com.mivorio.dev662530.app850641.SetRingtoneService.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter.addAction("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter.addAction("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter.addAction("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter.addAction("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentfilter);
		}
		// The controls are redrawn even before the binding completes; with no service yet they
		// show the empty state.
		refreshPlaybackControls();
	}

	/**
	 * This is a named preference file, separate from getPreferences, which is keyed to this
	 * activity and holds the list position and playback state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev662530.app850641.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved mode name. Enum valueOf throws IllegalArgumentException for a name that is
	 * not a constant. The fallbacks to the playlist, the service and SEQUENTIAL apply only when no
	 * preferences object was returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Same scheme as getShuffleMode, with key "REPEAT_MODE" and OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, stores it with a
	 * synchronous commit, and shows the toast text when there is any.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * OFF and the default case use the plain repeat icon with the inactive tint, ONE_TRACK the
	 * repeat-one icon with the active tint. For ALL_TRACKS the colorPrimary filter set in its case
	 * is replaced by the active-tint SRC_IN filter applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int tint;
			switch (repeat) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeTint;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					tint = activeTint;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int tint;
			// SHUFFLE keeps whatever icon is shown and only changes the tint.
			switch (shuffle) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				case SHUFFLE:
					tint = activeTint;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads both modes through the preference getters, so the indicators show the saved modes
	 * rather than the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible; pause shows only when the service plays this
		// activity's playlist.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Views are looked up lazily and cached; onStop and playTrackAt clear titleView so the next
	 * call finds it again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up again on every call because onStop clears it. With the service on this
	 * playlist the bar is enabled, sized to the track duration and wired to seek. Otherwise
	 * everything resets to the empty state and the list is redrawn.
	 */
	private void refreshPlaybackControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced by the service text only when it was never set or
					// still reads no_track, so an error message stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Starts the one-second progress loop only for a playing track.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags act. They move the label, and seek the service only
						// while it plays this playlist.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdView);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it came from the manager and the manager is not already
		// saving or expanding.
		if (playlistExpandable && !Audio415220_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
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
		// These views are dropped so the next lookup finds fresh ones after the activity returns.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		// Clearing the item and service here keeps the destroyed activity from acting on late
		// results.
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Asks the playlist manager to read the saved playlist file, limited to the given age in
	 * milliseconds. The reply comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long l) {
		Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.action.LOAD", null, this, Audio415220_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415220_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.action.SAVE", null, this, Audio415220_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415220_playlist.json");
		// The playlist travels through the manager's static holder, set before the service starts,
		// because the intent carries only the file name.
		Audio415220_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty template playlist with the saved modes and storage key, hands it to the
	 * manager together with the resource ids of the four track arrays, and asks it to expand and
	 * then save. The result comes back as PLAYLIST_EXPANDED or ERROR, which stop the refresh
	 * animation.
	 */
	private void expandPlaylist() {
		Context applicationContext = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.action.EXPAND", null, applicationContext, Audio415220_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.storageKey = "Audio415220/playlist_850641_662530_415220";
		playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Playlist templatePlaylist = playlistExpander.build();
		Audio415220_PlaylistManager.setCurrentPlaylist(templatePlaylist);
		intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILES_RES_ID", R.array.Audio415220_track_files);
		intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio415220_track_titles);
		intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio415220_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio415220_track_types);
		intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.FILENAME", "Audio415220_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepareComparison is called before isEqualTo on every comparison here.
				Playlist.prepareComparison();
				// When the service holds a different playlist from this.playlist, the current
				// track is carried over only if it is the same playlist; otherwise the method
				// returns and the service keeps its own.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when its item still matches the playing item;
					// otherwise the playing item is looked up in the new playlist, by item and
					// then by URL. Example: service index -1 while item X plays and X sits at 5 in
					// the new playlist, so index 5 is set.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.url);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's playback state so the list shows the
				// same state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Attaches or updates the adapter, scrolls to the position saved by savePlaybackState, and
	 * then handles a pending auto-play.
	 */
	private void refreshTrackList() {
		boolean playing = false;
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio415220));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			// A requested track starts only if the service is stopped, or paused on another
			// playlist, so a playing service is never interrupted. autoPlayTrack is cleared either
			// way.
			if (autoPlayTrack >= 0) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Without a pending auto-play the method returns before the flag reset below.
				if (!pendingAutoPlay)
					return;
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
					playTrackAt(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Marks the track current, hands the playlist to the service and sends the PLAY action with
	 * the position. The item comes from the adapter, so an adapter without one sends nothing.
	 */
	private void playTrackAt(int i) {
		if (playlist != null)
			playlist.setCurrentIndex(i);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(i) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", i);
			startService(audioServiceIntent);
			// Clearing the cached title view makes the next title update look the view up again.
			titleView = null;
			// If the binding was lost, the same intent is used to bind again; the connection
			// callback then redraws the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackControls();
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no color was extracted; only the tints are recomputed then.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * With -1, the active tint comes from the primary text color of the toolbar theme and stays
	 * unchanged when the theme attribute is missing. The inactive tint comes from that theme's
	 * secondary text color, with the active tint passed as a fallback. Transport buttons, title
	 * and times get the active tint; shuffle and repeat start with the inactive one.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrap(this, themeResId));
				activeTint = textColor;
			}
		} else
			activeTint = textColor;
		inactiveTint = activeTint;
		int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveTint = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrap(this, themeResId), activeTint);
		}
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(activeTint);
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(activeTint);
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setTextColor(activeTint);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entry matching the saved shuffle and repeat modes each time the menu is
		// shown.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int i;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					i = R.id.shuffle_mode_off;
				else
					i = R.id.shuffle_mode_on;
				MenuItem shuffleSelectItem = subMenu.findItem(i);
				if (shuffleSelectItem != null)
					shuffleSelectItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatSelectId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ALL_TRACKS:
						repeatSelectId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatSelectId = R.id.repeat_mode_single;
						break;
					default:
						break;
					}
				MenuItem repeatSelectItem = subMenu.findItem(repeatSelectId);
				if (repeatSelectItem != null)
					repeatSelectItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the share entry stays on the toolbar with its
		// icon.
		if (showShareAction) {
			MenuItem shareOptionItem = menu.findItem(R.id.share);
			if (shareOptionItem != null) {
				shareOptionItem.setShowAsAction(2);
				if (shareOptionItem != null) {
					shareOptionItem.setShowAsAction(2);
					shareOptionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh entry is kept only for expandable playlists; an animation requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = (MenuItem)null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument variant instead of the framework method.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			default:
				break;
			case R.id.goto_current_track:
				// Scrolls to the playing track only when the service plays this playlist and has a
				// current track.
				if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack())
					recyclerView.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String text = "";
				// Share text comes from the service's now-playing text plus the remote URL, else
				// from the playlist's current item, else from the fallback title.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, new Object[] {
							nowPlayingText
						});
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = buildListeningText(playlist.getCurrentItem());
				if (text.length() == 0)
					text = getString(R.string.listening_to, new Object[] {
						AudioStrings.getTitle(this, sourceFallbackId)
					});
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The list position and track are saved before the playlist is rebuilt by
				// expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
				handled = true;
				break;
			// The shuffle entries leave handled false, so the base class still sees them after the
			// mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(menuItem);
		return handled;
	}

	/**
	 * Without the menu item yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 from findFirstCompletelyVisibleItemPosition, for example with an empty list, is
			// stored as 0.
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1)
				i = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					// The playback state is stored by enum name and the current index as is, so -1
					// can be stored.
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists, reads the manager's last status. EXPANDED expands again; SAVED
	 * reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio415220_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play sends the playlist's current index, or 0 when there is no playlist.
					audioServiceIntent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					audioServiceIntent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
					startService(audioServiceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent stopServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
			} else if (id == R.id.prev) {
				// With the service on this playlist, prev and next go to the service; otherwise
				// they only move the local current index and redraw the list, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent stopServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent stopServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				 else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each state.
				switch(repeatMode) {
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * Shuffles the local playlist, then the service's playlist only when its order differs from
	 * the local one, which a shared instance never does. The mode is stored under "PLAYLIST_MODE"
	 * and the indicator updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * One Toast is reused, so fast repeated taps replace the text instead of queueing messages.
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
	 * The item id is the playlist position given to menu.add by onCreateContextMenu, and the group
	 * names the action. Groups 1 to 3 set sounds, 4 shares, 6 shows track info and 11 to 19 are
	 * cache and playback actions; other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1) {
			int menuGroupId = menuItem.getGroupId();
			if (menuGroupId != 6) {
				Intent shareIntent = null;
				// break groups leaves the outer switch and reaches the final return true. A plain
				// break inside the inner switch reaches the analytics calls and their return true.
				groups:
				switch(menuGroupId) {
					case 1:
						if (showRingtoneOption) {
							if (canWriteSettings()) {
								// Each sound group first checks write-settings access; without it
								// the confirm dialog and system screen come first.
								setRingtoneWithPermission(1, itemIndex);
								return true;
							}
							requestWriteSettingsPermission(1, itemIndex);
							return true;
						}
						break;
					case 2:
						if (showNotificationOption) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(2, itemIndex);
								return true;
							}
							requestWriteSettingsPermission(2, itemIndex);
							return true;
						}
						break;
					case 3:
						if (showAlarmOption) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(3, itemIndex);
								return true;
							}
							requestWriteSettingsPermission(3, itemIndex);
							return true;
						}
						break;
					case 4:
						if (showShareMenuItem) {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemIndex);
								if (audioItem != null) {
									String s = buildListeningText(audioItem);
									String text = s.length() == 0
											? getString(R.string.listening_to, AudioStrings.getTitle(this, sourceFallbackId)) : s;
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
								return true;
							}
						}
						break;
					default:
						switch(menuGroupId) {
							case 11:
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemIndex);
									if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										// Download-then-play: a PLAY intent for the position is
										// wrapped in a PendingIntent and given to the cache
										// service to send when the file is ready. Distinct request
										// codes from IdGenerator keep the two PendingIntents from
										// matching earlier ones with the same intent.
										int intId = IdGenerator.next();
										Playlist currentPlaylist = playlist;
										String title = audioItem.title;
										Intent intent = new Intent("com.mivorio.dev662530.app850641.audio.action.PLAY", null, this, AudioService.class);
										intent.putExtra("com.mivorio.dev662530.app850641.extra.TRACK_INDEX", itemIndex);
										intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null)
											intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_ID", currentPlaylist.id);
										intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_MANAGER_PREFIX", Audio415220_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty())
											intent.putExtra("com.mivorio.dev662530.app850641.extra.TITLE", title);
										Intent loadIntent = Audio415220_PlaylistManager.createLoadIntent(this, "Audio415220_playlist.json");
										// A pending LOAD intent for the playlist file goes along
										// so the audio service can reload the playlist when it
										// starts.
										intent.putExtra("com.mivorio.dev662530.app850641.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent pendingIntent = PendingIntent.getService(this, intId, intent, 0);
										if (pendingIntent != null) {
											if (cacheService != null) {
												cacheService.startDownload(audioItem.url, false, true, pendingIntent);
												break;
											}
											Intent downloadIntent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
											downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(downloadIntent);
											break;
										}
										// Reached only when PendingIntent.getService returned
										// null.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							case 12:
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemIndex);
									if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										// Group 12 downloads without playing; live streams and
										// non-downloadable items fall through with no action.
										if (cacheService != null) {
											cacheService.download(audioItem.url);
											return true;
										}
										Intent intent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
										intent.putExtra("com.mivorio.dev662530.app850641.extra.AUTOPLAY", false);
										startService(intent);
										return true;
									}
								}
								break groups;
							case 13:
								if (playlist != null && cacheService != null) {
									AudioItem audioItem = playlist.getItem(itemIndex);
									if (audioItem != null) {
										cacheService.cancelDownload(audioItem.url);
										return true;
									}
								}
								break groups;
							case 14:
							// Groups 14 and 15 both play the chosen track.
							case 15:
								playTrackAt(itemIndex);
								break;
							case 16:
								// Pause and stop act only when the chosen row is the current track
								// of the playlist the service is playing.
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
									audioService.startIndex = 0;
									audioService.setAutoStart(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
									return true;
								}
								break groups;
							case 17:
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
									audioService.startIndex = 0;
									audioService.setAutoStart(false);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
									return true;
								}
								break groups;
							case 18:
								if (audioService != null && playlist != null) {
									boolean flag = false;
									// Rewind seeks the service to 0 when the row is the current
									// track, and in every case with a cache service resets the
									// saved progress for that URI; the list is redrawn only when
									// something changed.
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
										audioService.startIndex = 0;
										audioService.setAutoStart(false);
										audioService.seekTo(0);
										if (cacheService != null)
											cacheService.setProgress(playlist.getUri(itemIndex), 0);
										flag = true;
									} else if (cacheService != null) {
										cacheService.setProgress(playlist.getUri(itemIndex), 0);
										flag = true;
									}
									if (flag) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							case 19:
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(itemIndex);
									if (audioItem != null) {
										if (cacheService != null) {
											cacheService.deleteFromCache(audioItem.url);
											return true;
										}
										Intent intent = new Intent("com.mivorio.dev662530.app850641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev662530.app850641.extra.FROM_URI", audioItem.url);
										startService(intent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(menuItem);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
				}
			} else if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					removeDialog(2);
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when present, so a restored null means no fetch was
		// running.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// saved key is left out and restores as 0.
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
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// For dialog 2 each section (artist, album, year, statistics, description) is shown with
		// its text or hidden with its heading and divider when the text is empty.
		if (dialogId == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty title shows the track_has_no_title string instead.
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View album = trackInfoView.findViewById(R.id.album_heading);
			View albName = trackInfoView.findViewById(R.id.album_line);
			TextView albText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (album != null) {
					album.setVisibility(View.VISIBLE);
				}
				if (albName != null) {
					albName.setVisibility(View.VISIBLE);
				}
				if (albText != null) {
					albText.setText(trackInfoAlbum);
					albText.setVisibility(View.VISIBLE);
				}
			} else {
				if (album != null) {
					album.setVisibility(View.GONE);
				}
				if (albName != null) {
					albName.setVisibility(View.GONE);
				}
				if (albText != null) {
					albText.setVisibility(View.GONE);
				}
			}
			View year = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (year != null) {
					year.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText !=null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (year != null) {
					year.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcast != null) {
					shoutcast.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View description = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (description != null) {
					description.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// The scroll is posted so it runs after layout; scrolling earlier would
						// have no content height to scroll into.
						scroll.post(new Runnable() {
							@Override
							public final void run() {
							scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (description != null) {
					description.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (dialogId == 3) {
			// For dialog 3 the fetch starts when the dialog is prepared, so a dialog restored
			// after recreation restarts it. A missing item posts the failure handler.
			final AudioItem pending = pendingItem;
			if (pending == null) {
				if (handler != null) {
					handler.post(new Audio415220TrackInfoFailure(this));
				}
				return;
			}
			if (pending.type.isLiveStream()) {
				// A live stream is fetched only when its URL differs from lastBadHtml; otherwise
				// the dialog opens at once with empty statistics.
				if (isNewHtml(pending.url)) {
					pendingItem = pending;
					ArtworkLoadTask shoutcastTask = new ArtworkLoadTask(new Audio415220FileChooserListener(this, pending));
					infoTask = shoutcastTask;
					shoutcastTask.execute(new String[] {
						pending.url
					});
				} else {
					showTrackInfoDialog(pending, ShoutcastInfo.empty());
				}
				return;
			}
			pendingItem = pending;
			TrackInfoListener trackInfoListener = new Audio415220TrackInfoHandler(this, pending);
			if (pending.isAsset()) {
				AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
				infoTask = assetInfoTask;
				try {
					String path = pending.url;
					String folder = playlist != null ? playlist.folder : null;
					// Assets are opened relative to the playlist folder. Example: folder "music"
					// and URL "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
					String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
					assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
				} catch (IOException e) {
					e.printStackTrace();
					infoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Audio415220DefaultTrackInfo(this, pending));
					}
				}
				return;
			}
			// Any other item has its tags fetched from its URL.
			MetadataFetchTask metadataFetchTask = new MetadataFetchTask(trackInfoListener);
			infoTask = metadataFetchTask;
			metadataFetchTask.execute(new String[] {
				pending.url
			});
		}
	}

	private boolean isNewHtml(String path) {
		// A null path is never new, so no fetch starts for it.
		return path != null && !path.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once and posts the dialog work to the handler, so the swap from
	 * progress dialog to info dialog runs on the UI thread whichever thread calls this.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Every entry uses the row position as item id, which onContextItemSelected reads back.
		// The info entry needs a non-null item, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem contextItem = playlist.getItem(position);
			if (contextItem != null) {
				menu.setHeaderTitle(contextItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareMenuItem)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService registered in onStart;
	 * the action is only compared here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev662530.app850641.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev662530.app850641.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service has no playlist
				// or holds the one shown until now.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist comes through the manager's static holder and takes the
				// saved modes before it is synced, drawn and saved again.
				Playlist currentPlaylist = Audio415220_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();
					savePlaylist();
					// A service that held the old playlist, or none, is switched to the new
					// instance.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlinking();
					}
				}
			} else if ("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio415220_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();
					// Same handover as for a load, but without saving, since expansion was asked
					// to save by itself.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev662530.app850641.Audio415220.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev662530.app850641.PlaylistManager.extra.STATUS");
				if (s != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
					// only an expansion error changes the UI, by stopping the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
					switch(playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist or is not bound.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.dev662530.app850641.broadcast.STATE_CHANGED".equals(s)) {
				String state = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app850641.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState constant, or valueOf
				// throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlinking();
						// Stopping blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// Playing redraws all controls, which also restarts the progress loop.
						refreshPlaybackControls();
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list so row state icons follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev662530.app850641.broadcast.POSITION_CHANGED".equals(s)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app850641.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev662530.app850641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
				String npText = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped, new text blanks a
				// title that does not read no_track.
				if (npText == null || npText.length() == 0)
					npText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						npText = "";
				setTrackTitle(npText);
			} else if (!"com.mivorio.dev662530.app850641.broadcast.TRACK_CHANGED".equals(s)) {
				if ("com.mivorio.dev662530.app850641.broadcast.ERROR".equals(s)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean flag = false;
			if (playlist != null && cacheService != null) {
				// Cached files count only while NetworkChecks.isAvailable() is true, and queued
				// downloads start only while NetworkChecks.isConnected() is true.
				boolean canUseCache = NetworkChecks.isAvailable();
				boolean wifiConnected = NetworkChecks.isConnected();
				if (audioService != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, currentTrack is only used together
					// with playing, so the compared value does not matter then.
					AudioItem playingItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = playlist.size();
					for (int index = 0; index < playlistCount && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.url;
							boolean currentTrack = audioItem.isSameAs(playingItem);
							if (cacheService.isTracked(path)) {
								CacheItem cacheItem = cacheService.getCacheItem(path);
								// An entry marked cached loses the mark when its file is gone or
								// the check fails; an entry in DOWNLOADED state without the mark
								// gets it when the file exists and is reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(canUseCache && cachedFileExists(cacheItem.fileName))) {
										cacheService.setDownloaded(path, false);
										flag = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canUseCache && cachedFileExists(cacheItem.fileName)) {
										cacheService.setDownloaded(path, true);
									} else {
										cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									flag = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloadable items start downloading on a connected
								// network; PLAYING or STREAMING entries that are not the playing
								// track become STOPPED.
								if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !currentTrack)) {
									cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									flag = true;
								}
							}
							// The playing track's entry gets STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves it as it is.
							if (playing && currentTrack) {
								CacheItem.CacheState cacheState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										cacheState = CacheItem.CacheState.STREAMING;
									else
										cacheState = CacheItem.CacheState.PLAYING;
								} else {
									if (!audioService.isPaused())
										continue;
									cacheState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(path, cacheState);
								flag = true;
							}
						}
					}
				} else {
					// Without the service only the file checks run, and no playback states are
					// touched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.url;
							if (cacheService.isTracked(path)) {
								CacheItem cacheItem = cacheService.getCacheItem(path);
								if (cacheItem.cached) {
									if (canUseCache && cachedFileExists(cacheItem.fileName))
										continue;
									cacheService.setDownloaded(path, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (canUseCache && cachedFileExists(cacheItem.fileName))
										cacheService.setDownloaded(path, true);
									else
										cacheService.setStatus(path, CacheItem.CacheState.NONE);
								}
								flag = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return Boolean.valueOf(flag);
		}

		@Override
		protected final void onPostExecute(Boolean bool) {
			// Redraws only for a finished run that changed something, and only while the list
			// still exists.
			if (!isCancelled() && bool.booleanValue() && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
