/*
 * Runs one playlist screen from start to finish. onCreate builds the controls and list, listens
 * for this screen's manager broadcasts and AudioService broadcasts, binds AudioService and asks
 * the manager to LOAD. A NOT_LOADED answer builds a template and asks for EXPAND, and LOADED or
 * EXPANDED answers are shown. While the service plays the same playlist, the screen shows the
 * service's own instance, and every control except play and item taps acts only in that case.
 * Track info runs a look-up behind dialog 3 that the subclass turns into dialog 2.
 */
package com.mivorio.dev662530.app850641;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the screens Audio415226, Audio415230 and Audio415231 share: their playlist, loaded through
 * their own playlist manager (expanded from their track arrays and saved when there is no fresh
 * file); its list; playback through AudioService with the music controls; and the track-info
 * dialogs, where a tapped track's context menu opens dialog 3, whose look-up reports through the
 * screen's four helpers into dialog 2.
 */
abstract class AudioPlaylistActivity extends MivorioActivity
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Used as the group id of the track-info entry, whose item id is the row position.
	 */
	static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
	private static final String PACKAGE_PREFIX = "com.mivorio.dev662530.app850641.";
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
	private static final MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private final Class<? extends Service> managerClass;
	private final String folder;
	/**
	 * Fixed per subclass through the constructor; they are resolved in onCreate, expandPlaylist
	 * and the dialogs.
	 */
	private final int filesId, titlesId, descriptionsId, typesId, rowLayoutId, titleId, trackInfoLayoutId;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	final Handler handler = new Handler();
	/**
	 * The playlist on screen; showPlaylist makes it the service's instance while the service plays
	 * the same playlist.
	 */
	Playlist playlist;
	/**
	 * Null until connected and after disconnection; every use checks it directly or through
	 * isPlayingThisPlaylist.
	 */
	AudioService audioService;
	/**
	 * The track whose info is being looked up; it is saved across recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running look-up, cancelled in onDestroy or when dialog 3 is cancelled.
	 */
	TrackInfoTask infoTask;
	/**
	 * Dialog 2's scroll offset, kept across recreation and reapplied once the dialog is filled.
	 */
	int trackInfoScrollY;
	View trackInfoView;
	/** Dialog 2's sections, and whether it shows; a screen whose helpers name other fields keeps its own. */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private PlaylistAdapter adapter;
	private SeekBar seekBar;
	private LocalBroadcastManager broadcasts;

	/** Takes the bound service's playlist over while it is this screen's. */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance is reached through the ServiceBinder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Shown again on connection, since showPlaylist can now swap in the service's own
			// instance of the same playlist.
			showPlaylist(playlist);
			refreshControls();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// With no saved file for this screen, the list is built from the track arrays instead.
			if (action.equals(managerAction("broadcast.PLAYLIST_NOT_LOADED")))
				expandPlaylist();
			else if (action.equals(managerAction("broadcast.PLAYLIST_LOADED")) || action.equals(managerAction("broadcast.PLAYLIST_EXPANDED"))) {
				Playlist loaded = getManagerPlaylist();
				// An expanded list replaces the one that the service plays from, at the track that plays.
				if (loaded != null && action.endsWith("EXPANDED") && isPlayingThisPlaylist()) {
					// indexOf matches by url, and the index is set before setPlaylist, so the
					// service continues from that track.
					if (audioService.getCurrentItem() != null)
						loaded.setCurrentIndex(loaded.indexOf(audioService.getCurrentItem().url));
					audioService.setPlaylist(loaded);
				}
				showPlaylist(loaded);
			}
			else if (action.startsWith(AudioService.BROADCAST_PREFIX) && isPlayingThisPlaylist()) {
				refreshControls();
				adapter.notifyDataSetChanged();
				// An error replaces the title that refreshControls has just set with the service's
				// message, so the order matters.
				if (AudioService.ERROR.equals(action))
					((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}
	};

	/** Moves the seek bar and the time on once a second while this playlist plays. */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			refreshControls();
		}
	};

	/**
	 * Only stores the arguments; nothing is resolved here.
	 */
	AudioPlaylistActivity(Class<? extends Service> managerClass, String folder, int filesId, int titlesId,
			int descriptionsId, int typesId, int rowLayoutId, int titleId, int trackInfoLayoutId) {
		this.managerClass = managerClass;
		this.folder = folder;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.typesId = typesId;
		this.rowLayoutId = rowLayoutId;
		this.titleId = titleId;
		this.trackInfoLayoutId = trackInfoLayoutId;
	}

	/** The screen's own playlist manager's playlist. */
	abstract Playlist getManagerPlaylist();

	abstract void setManagerPlaylist(Playlist playlist);

	/**
	 * Looks up the info of the track for dialog 3 through the screen's helpers; without a track it
	 * posts the error helper.
	 */
	abstract void getTrackInfo(AudioItem item);

	/** Shows a stream's status in dialog 2. */
	void showStreamInfo(final AudioItem item, final ShoutcastInfo info) {
		// Cleared before posting, so a later onSaveInstanceState stores no pending look-up.
		infoTask = null;
		pendingItem = null;
		// Posted to the main-thread handler, so dialogs and fields change on the UI thread
		// whichever thread reports.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				trackInfoTitle = streamTitle(item, info);
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoShoutcast = streamStatus(info);
				trackInfoDescription = item.description;
				// A new result always opens at the top of dialog 2.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/** Fills dialog 2 (trackInfoView) from the screen's track-info fields. */
	void fillTrackInfo() {
		// Nothing is filled until a result has been recorded.
		if (showingTrackInfo)
			fillTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}

	/**
	 * The keys must match restoreTrackInfo's exactly.
	 */
	void saveTrackInfo(Bundle state) {
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
	}

	void restoreTrackInfo(Bundle state) {
		showingTrackInfo = state.getBoolean("ShowingTrackInfo");
		trackInfoTitle = state.getString("TrackInfoTitle");
		trackInfoArtist = state.getString("TrackInfoArtist");
		trackInfoAlbum = state.getString("TrackInfoAlbum");
		trackInfoYear = state.getString("TrackInfoYear");
		trackInfoShoutcast = state.getString("TrackInfoShoutcast");
		trackInfoDescription = state.getString("TrackInfoDescription");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleId);
		// Inflating with NO_ID keeps the inflated layout's own ids, which the findViewById calls
		// below rely on.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		controls.setInflatedId(View.NO_ID);
		controls.inflate();
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
			findViewById(id).setOnClickListener(this);
		// These screens handle neither shuffle nor repeat, so both indicators are hidden.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		// The adapter starts without a playlist, and showPlaylist hands one over once it is
		// loaded.
		adapter = new PlaylistAdapter(this, this, this, null, rowLayoutId);
		RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);

		// Brings back the look-up target, dialog 2's content and its scroll offset after
		// recreation.
		if (savedInstanceState != null) {
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			restoreTrackInfo(savedInstanceState);
		}

		broadcasts = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		// Manager actions carry this screen's class name, so each screen hears only its own
		// manager.
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
			filter.addAction(managerAction("broadcast." + broadcast));
		for (String broadcast : new String[] { AudioService.STATE_CHANGED, AudioService.POSITION_CHANGED,
				AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.TRACK_CHANGED, AudioService.ERROR })
			filter.addAction(broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.registerReceiver(receiver, filter);
		// Binding and loading run in parallel. Both answers go through showPlaylist, which prefers
		// the service's instance whichever arrives first.
		bindService(new Intent(this, AudioService.class), connection, Context.BIND_AUTO_CREATE);
		startService(managerIntent("action.LOAD"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restarts the once-a-second updates that onStop cancelled, if the service is playing this
		// playlist.
		refreshControls();
	}

	@Override
	protected void onStop() {
		// Stops the updates while the screen is hidden, since refreshControls would otherwise keep
		// reposting itself.
		handler.removeCallbacks(progressUpdater);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			// The running look-up is cancelled here so it is not left running for a destroyed
			// screen.
			infoTask.cancel(true);
			infoTask = null;
		}
		handler.removeCallbacks(progressUpdater);
		// Undoes the registration and binding made in onCreate, once each.
		broadcasts.unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("GettingTrackInfo", pendingItem);
		// Dialog 2's current scroll is read only while its view exists; otherwise the last known
		// offset is saved.
		if (trackInfoView != null)
			trackInfoScrollY = trackInfoView.getScrollY();
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		saveTrackInfo(outState);
	}

	private String managerAction(String name) {
		// For a subclass Audio415226, "broadcast.PLAYLIST_LOADED" becomes
		// com.mivorio.dev662530.app850641.Audio415226.PlaylistManager.broadcast.PLAYLIST_LOADED.
		return PACKAGE_PREFIX + getClass().getSimpleName() + ".PlaylistManager." + name;
	}

	private Intent managerIntent(String action) {
		// The file name extra is the simple class name plus _playlist.json, for example
		// Audio415226_playlist.json.
		return new Intent(managerAction(action), null, this, managerClass)
				.putExtra(EXTRA_PREFIX + "FILENAME", getClass().getSimpleName() + "_playlist.json");
	}

	/** The manager builds the playlist from the track arrays, with this one as its template, and saves it. */
	private void expandPlaylist() {
		// The built template becomes the manager's playlist before the EXPAND intent is sent.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
		template.storageKey = folder;
		template.ownerClassName = getClass().getName();
		template.title = getString(titleId);
		template.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		setManagerPlaylist(template.build());
		// The four array resource ids go to the manager, and SAVE_AFTER_EXPANDING asks it to save
		// the result; its EXPANDED broadcast then reaches the receiver.
		startService(managerIntent("action.EXPAND").putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesId)
				.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesId)
				.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsId)
				.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesId)
				.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
	}

	/** The Refresh item expands the playlist from the track arrays again. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// R.id.refresh is the id that onOptionsItemSelected checks.
		menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh).setIcon(android.R.drawable.ic_popup_sync);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh)
			return super.onOptionsItemSelected(item);
		expandPlaylist();
		return true;
	}

	/** Shows the service's copy of this playlist while it has one, as it marks the current track. */
	private void showPlaylist(Playlist loaded) {
		if (loaded == null)
			return;
		// Falls back to the loaded copy while unbound or while the service plays another playlist.
		playlist = audioService != null && loaded.isSamePlaylist(audioService.getPlaylist()) ? audioService.getPlaylist() : loaded;
		adapter.setPlaylist(playlist);
		refreshControls();
	}

	private boolean isPlayingThisPlaylist() {
		// Playlists are compared with isSamePlaylist, not by identity, so a reloaded copy of the
		// playing list still counts.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Play or pause, the seek bar, the times and the title follow the service while it plays this playlist. */
	private void refreshControls() {
		boolean ours = isPlayingThisPlaylist();
		boolean playing = ours && audioService.isPlaying();
		// -1 stands for no track; the seek bar clamps it to 0, while TimeFormat receives -1
		// unchanged.
		int position = ours ? audioService.getPosition() : -1;
		int duration = ours ? audioService.getDuration() : -1;
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		// The seek bar takes touches only while this playlist has a current track.
		seekBar.setEnabled(ours && audioService.hasCurrentTrack());
		seekBar.setMax(Math.max(duration, 0));
		seekBar.setProgress(Math.max(position, 0));
		((TextView) findViewById(R.id.time_current)).setText(TimeFormat.format(position));
		((TextView) findViewById(R.id.time_total)).setText(TimeFormat.format(duration));
		((TextView) findViewById(R.id.track_title)).setText(ours ? audioService.getNowPlayingText() : getString(R.string.no_track));
		// Any pending tick is removed before rescheduling, so at most one is queued. Ticks stop by
		// themselves, because a refresh while not playing posts none.
		handler.removeCallbacks(progressUpdater);
		if (playing)
			handler.postDelayed(progressUpdater, 1000);
	}

	private void startAudioService(String action, int index) {
		// The index tells the service which track the action applies to.
		startService(new Intent(action, null, this, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
	}

	@Override
	public void onItemClick(int position) {
		// Taps before the service binds are dropped, not queued.
		if (position < 0 || audioService == null)
			return;
		// Handing this playlist to the service makes isPlayingThisPlaylist true from then on.
		audioService.setPlaylist(playlist);
		startAudioService(AudioService.ACTION_PLAY, position);
	}

	/** Play hands the service this playlist; pause, previous and next act only while it plays it. */
	@Override
	public void onClick(View view) {
		if (audioService == null || playlist == null)
			return;
		int id = view.getId();
		// Play always targets this playlist's current index. The other buttons do nothing while
		// another screen's list plays; pressing next then has no effect.
		if (id == R.id.play)
			audioService.setPlaylist(playlist);
		else if (!isPlayingThisPlaylist())
			return;
		startAudioService(id == R.id.play ? AudioService.ACTION_PLAY : id == R.id.pause ? AudioService.ACTION_PAUSE
				: id == R.id.prev ? AudioService.ACTION_PREVIOUS : AudioService.ACTION_NEXT, playlist.getCurrentIndex());
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// fromUser excludes the setProgress calls made by refreshControls, so the service is never
		// seeked to its own position.
		if (fromUser && isPlayingThisPlaylist()) {
			audioService.seekTo(progress);
			((TextView) findViewById(R.id.time_current)).setText(TimeFormat.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	/** The row's position is the item's id, read back in onContextItemSelected. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The playlist is null until the first load; when no item is found, no entries are added.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Track info, and the row's download and playback entries that PlaylistAdapter adds: without a bound
	 * cache service, downloads and deletes go to AudioCacheService as intents; pause, stop and start again
	 * act only on this playlist's current track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group picks the entry, and the item id is the row position.
		int group = item.getGroupId(), position = item.getItemId();
		if (playlist == null)
			return super.onContextItemSelected(item);
		AudioItem track = playlist.getItem(position);
		// current gates pause, stop and restart, which apply only to the track the service is on
		// in this playlist.
		boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
		switch (group) {
		case CONTEXT_MENU_ID_TRACK_INFO:
			// The old dialog 2 is removed first; preparing dialog 3 then starts the look-up for
			// pendingItem.
			pendingItem = track;
			removeDialog(DIALOG_TRACK_INFO);
			if (pendingItem != null)
				showDialog(DIALOG_GETTING_TRACK_INFO);
			return true;
		case 11:
			if (track != null) {
				// Download, then play. A play intent carrying this playlist's id and a pending
				// LOAD intent for the manager travels as a PendingIntent inside the DOWNLOAD
				// intent.
				Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
						.putExtra(AudioService.EXTRA_TRACK_INDEX, position).putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
						.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(this, IdGenerator.next(), managerIntent("action.LOAD"), 0));
				startService(cacheIntent("DOWNLOAD", track).putExtra(AudioService.EXTRA_PREFIX + "AUTOPLAY", true).putExtra(
						AudioService.EXTRA_PREFIX + "AUTOPLAY_INTENT", PendingIntent.getService(this, IdGenerator.next(), play, 0)));
			}
			return true;
		case 12:
		case 19:
			// Group 12 downloads and 19 deletes; both only send the intent, and the cache service
			// does the work.
			if (track != null)
				startService(cacheIntent(group == 12 ? "DOWNLOAD" : "DELETE", track));
			return true;
		case 14:
		case 15:
			// Both entries play the row as a tap would.
			onItemClick(position);
			return true;
		case 16:
		case 17:
			if (current)
				startAudioService(group == 16 ? AudioService.ACTION_PAUSE : AudioService.ACTION_STOP, position);
			return true;
		case 18:
			// Restarting the current track is a seek to its start, not a new play request.
			if (current)
				audioService.seekTo(0);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/** An AudioCacheService intent with this action for the track's address. */
	private Intent cacheIntent(String action, AudioItem track) {
		// The action is, for example, com.mivorio.dev662530.app850641.AudioCache.action.DOWNLOAD,
		// and the intent is built on the application context.
		return new Intent(PACKAGE_PREFIX + "AudioCache.action." + action, null, getApplicationContext(), AudioCacheService.class)
				.putExtra(AudioService.EXTRA_PREFIX + "FROM_URI", track.url);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			// Kept in trackInfoView for fillTrackInfo, showSection and the scroll restore.
			trackInfoView = LayoutInflater.from(this).inflate(trackInfoLayoutId, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id != DIALOG_GETTING_TRACK_INFO)
			return super.onCreateDialog(id);
		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.getting_track_info));
		progress.setIndeterminate(true);
		// Cancelling the progress dialog cancels the look-up and forgets the item, so it is not
		// saved for recreation.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (infoTask != null) {
					infoTask.cancel(true);
					infoTask = null;
					pendingItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		});
		return progress;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Every showing of dialog 3 starts a look-up for pendingItem through the subclass.
		if (id == DIALOG_GETTING_TRACK_INFO)
			getTrackInfo(pendingItem);
		else if (id == DIALOG_TRACK_INFO) {
			fillTrackInfo();
			// Scrolling is posted so it runs after the new texts have been laid out.
			trackInfoView.post(new Runnable() {
				@Override
				public void run() {
					trackInfoView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	/**
	 * A live stream's status page is asked for unless its address failed last time (lastBad), when
	 * the stream listener gets the empty status at once; a file's tags are read. An asset that
	 * cannot be opened goes to the noTags helper.
	 */
	void getTrackInfo(AudioItem item, String lastBad, FileChooserListener streamListener, TrackInfoListener tagListener,
			Runnable noTags) {
		if (item.type.isLiveStream()) {
			// A null url also takes the empty-status path.
			if (item.url != null && !item.url.equals(lastBad)) {
				ArtworkLoadTask task = new ArtworkLoadTask(streamListener);
				infoTask = task;
				task.execute(item.url);
			} else
				streamListener.onResult(ShoutcastInfo.empty());
		} else if (item.isAsset()) {
			try {
				AssetInfoTask task = new AssetInfoTask(tagListener);
				// Asset paths are relative to the screen's folder: folder "audio" and url "a.mp3"
				// open "audio/a.mp3", and a null or empty folder opens the url as it is.
				task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url));
				infoTask = task;
			} catch (IOException e) {
				// openFd fails for a missing or compressed asset; the look-up state is cleared and
				// noTags is posted to the main thread.
				infoTask = null;
				pendingItem = null;
				handler.post(noTags);
			}
		} else {
			// Any other track, such as a remote file, has its tags fetched from its url.
			MetadataFetchTask task = new MetadataFetchTask(tagListener);
			infoTask = task;
			task.execute(item.url);
		}
	}

	/** The item's title, with the stream's song below it when its status page names one. */
	String streamTitle(AudioItem item, ShoutcastInfo info) {
		String lineSep = System.getProperty("line.separator");
		// For example, title "Radio" with stream title "Song" gives "Radio", two line breaks, then
		// "Song"; a null info or an empty stream title gives the title alone.
		return info != null && info.getStreamTitle().length() > 0 ? item.title + lineSep + lineSep + info.getStreamTitle() : item.title;
	}

	/** The status, listeners and bitrate of a stream's status page, or "" without one. */
	String streamStatus(ShoutcastInfo info) {
		if (info == null || info == ShoutcastInfo.empty())
			return "";
		String lineSep = System.getProperty("line.separator");
		// A status of 0 reads as offline and any other value as online, followed by one line each
		// for listeners, peak, maximum and bitrate.
		return getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
				+ getString(R.string.metadata_bitrate, info.bitrate);
	}

	/** Dialog 2 of R.layout.audio_track_info: the title, then each section that has a text. */
	void fillTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
		((TextView) trackInfoView.findViewById(R.id.title_text))
				.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, album);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, year);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, description);
	}

	/** A section's heading, rule and text show only when its text is not empty. */
	void showSection(int headingId, int lineId, int textId, String text) {
		// Null and empty both hide all three views of the section.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens are listed in R.array.activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected String getActivityTitleForAnalytics() {
		return getString(titleId);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
}
