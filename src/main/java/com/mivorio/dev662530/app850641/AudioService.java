/*
 * Plays the held Playlist through one MediaPlayer at a time. PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents arrive in onStartCommand, and play or skip choose an index on the playlist before
 * startTrack builds a fresh player and prepares it asynchronously. The player's callbacks then
 * start playback, advance at completion, or stop on error. Every state change goes through
 * setState, which copies the state into the playlist, refreshes the notification and broadcasts
 * locally. A static weak reference to the live service lets onPlaylistLoaded, called on another
 * thread, hand a loaded playlist back on the main thread, where a parked PLAY request is then
 * carried out.
 */
package com.mivorio.dev662530.app850641;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist a screen hands over, one track at a time, with MediaPlayer. The screens bind
 * to it for its state and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells
 * them of every change with local broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	static final String ACTION_PREFIX = "com.mivorio.dev662530.app850641.audio.action.";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String EXTRA_PREFIX = "com.mivorio.dev662530.app850641.extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	static final String BROADCAST_PREFIX = "com.mivorio.dev662530.app850641.broadcast.";
	static final String STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 415200;

	/**
	 * Set in onCreate and cleared in onDestroy; weak so this static field never keeps a destroyed
	 * service alive, and volatile because it is written and read from different threads.
	 */
	private static volatile WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

	/** A start position in ms, used once by the next track that gets prepared. */
	public int startIndex;
	/**
	 * When set, a loaded playlist starts playing if the service holds no playlist or an empty one.
	 */
	private boolean autoStart;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * Changed only through setState, so the notification, the playlist's copy and the
	 * STATE_CHANGED broadcast always follow it.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * The item startTrack last began; play compares against it to tell whether the requested track
	 * is already running.
	 */
	private AudioItem currentItem;
	private String nowPlayingText;
	/**
	 * Set per track in startTrack: true for any non-asset item, even when a cached file plays in
	 * its place.
	 */
	private boolean streaming;
	/**
	 * Id and index of a PLAY that waits for its playlist to load; playlistLoaded clears the id
	 * once that playlist arrives.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognised action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action))
			skip(true);
		else if (ACTION_PREVIOUS.equals(action))
			skip(false);
		// The system does not recreate the service after killing it; playback then needs a fresh
		// PLAY.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only while it still points at this service, so a newer instance created
		// meanwhile keeps its reference.
		if (instance.get() == this)
			instance = new WeakReference<AudioService>(null);
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Only swaps the list: the playback goes on until the next PLAY, which may be null. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while a prepared track is playing or paused. */
	public boolean hasCurrentTrack() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** True when the current track comes from its web address rather than from the app. */
	public boolean isStreaming() {
		// The streaming flag is not reset by stop, so the state check keeps a stopped service from
		// reporting a stream.
		return streaming && state != PlaybackState.Stopped;
	}

	/** The position in ms, or -1 without a prepared track. */
	public int getPosition() {
		return hasCurrentTrack() ? player.getCurrentPosition() : -1;
	}

	/** The length in ms, or -1 when unknown. */
	public int getDuration() {
		if (!hasCurrentTrack())
			return -1;
		int duration = player.getDuration();
		// A length of 0 or less, such as a live stream may report, becomes -1.
		return duration > 0 ? duration : -1;
	}

	public String getNowPlayingText() {
		// While stopped, the stored title is ignored and the no_track string is shown.
		if (state == PlaybackState.Stopped || nowPlayingText == null)
			return getString(R.string.no_track);
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/** Seeks a prepared track; before that the position waits for the next track to start. */
	public void seekTo(int millis) {
		// Without a prepared track the millis go into startIndex, which onPrepared applies once
		// and then resets to 0.
		if (!hasCurrentTrack()) {
			startIndex = millis;
			return;
		}
		player.seekTo(millis);
		send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** Called by a playlist manager on its own thread when it has read a saved playlist. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// A null load is dropped before any main-thread work is posted.
		if (loaded == null)
			return;
		// Posted to the main looper so playlistLoaded runs on the thread that runs the service's
		// other methods; the instance is read only when the runnable runs, so a service destroyed
		// meanwhile is skipped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance.get();
				if (service != null)
					service.playlistLoaded(loaded);
			}
		});
	}

	/**
	 * Called with the template of a playlist that a manager has just expanded. The screen hands the
	 * expanded list over itself, so nothing is to be done here.
	 */
	public static void onPlaylistExpanded(Playlist original) {
	}

	private void playlistLoaded(Playlist loaded) {
		// A load that answers a parked PLAY: for example, PLAY for "A" at index 3 while holding
		// "B" parks ("A", 3), and when "A" loads this calls play(3, null), whose null intent skips
		// the id check.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			playlist = loaded;
			play(pendingIndex, null);
		} else if (autoStart && (playlist == null || playlist.size() == 0)) {
			playlist = loaded;
			play(-1, null);
		}
	}

	/**
	 * A valid index starts that track, unless it is the track already playing or paused, which
	 * goes on. Another index stands for the playlist's current track, or the first. A PLAY for a
	 * playlist the service does not hold loads that playlist first.
	 */
	private void play(int index, Intent intent) {
		String playlistId = intent != null ? intent.getStringExtra(EXTRA_PLAYLIST_ID) : null;
		// The PLAY is parked and the sender's load intent fired; playback starts later from
		// playlistLoaded. A cancelled load intent clears the id so no later load is taken as the
		// answer.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			try {
				if (loadIntent != null)
					loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
			}
			return;
		}
		if (playlist == null || playlist.size() == 0)
			return;
		// For example, index -1 with a current index of 2 plays track 2; with no valid current
		// index it plays track 0.
		if (!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		// The same index and the same item while Preparing, Playing or Paused leave the player
		// alone; only Paused resumes.
		if (index == playlist.getCurrentIndex() && state != PlaybackState.Stopped
				&& AudioItem.areSame(playlist.getItem(index), currentItem)) {
			if (state == PlaybackState.Paused)
				resume();
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	private void resume() {
		// Reached only from Paused, where player is a prepared instance.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		// Pausing in any state other than Playing is ignored, so Preparing is not interrupted.
		if (state != PlaybackState.Playing)
			return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// An empty text tells the screens to clear the title.
		send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
	}

	/** NEXT and PREVIOUS move through the playlist's play order and start the track there. */
	private void skip(boolean forward) {
		if (playlist == null || playlist.size() == 0)
			return;
		// The index before the move: a track starts only if the move changed it, or when stopped,
		// so a move that lands on the same track still plays it from Stopped.
		int index = playlist.getCurrentIndex();
		if (forward)
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		else
			playlist.previous();
		if (playlist.getCurrentIndex() != index || state == PlaybackState.Stopped)
			startTrack();
	}

	private void startTrack() {
		// The old player is released first; the callbacks compare against player, so events from a
		// replaced one are ignored.
		releasePlayer();
		AudioItem item = playlist.getCurrentItem();
		currentItem = item;
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		// An item with no title shows its url.
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = !item.isAsset();
			if (item.isAsset()) {
				String folder = playlist.folder;
				// An asset path is prefixed with the playlist's folder when it has one: folder
				// "music" and url "a.mp3" open "music/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// A downloaded copy in the audio cache plays in place of the address.
				AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
				// A cached path is used only while its file still exists; otherwise the url itself
				// is handed to the player.
				String cached = cache != null && cache.isCached(item.url) ? cache.getPath(item.url) : null;
				player.setDataSource(cached != null && new File(cached).exists() ? cached : item.url);
			}
			// Screens learn the new title and index before preparation, so they update even if
			// preparing later fails.
			send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
			send(new Intent(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Events from a player that startTrack has replaced are ignored.
		if (mp != player)
			return;
		// startIndex is used once: after this track starts it is back to 0, so the next track
		// starts at its beginning.
		if (startIndex > 0)
			player.seekTo(startIndex);
		startIndex = 0;
		player.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * ONE_TRACK plays the track again, ALL_TRACKS goes on round the list, OFF ends after the last. A
	 * screen that has no playlist yet may have taken the list away: the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		// advance applies the repeat mode; a valid index afterwards means there is another track
		// to play, otherwise playback stops.
		if (playlist != null)
			playlist.advance(Playlist.AdvanceReason.COMPLETED);
		if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
			startTrack();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// for it.
		return true;
	}

	/** The track cannot be played: the player stops, and the screens show why in the title. */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The message names the track through nowPlayingText, which startTrack set before the
		// failure.
		send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, nowPlayingText)));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist keeps its own copy of the state so screens reading the playlist see it too.
		if (playlist != null)
			playlist.playbackState = newState;
		updateNotification();
		// Player type is always 0 for this service.
		send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void send(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must accept that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The service stays in the foreground while a track is being prepared or plays. Its
	 * notification opens the screen that owns the playlist.
	 */
	private void updateNotification() {
		// Stopped removes the notification; Paused leaves the foreground but keeps the
		// notification, which notify then updates.
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		if (state == PlaybackState.Paused)
			stopForeground(false);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist from API 26; recreating the same channel id does not add a second
		// channel.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			manager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		if (playlist != null && playlist.id != null) {
			// playlist.id is used as the class name of the screen to open, with a fromNotification
			// extra.
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		if (state == PlaybackState.Paused)
			manager.notify(NOTIFICATION_ID, builder.build());
		else
			startForeground(NOTIFICATION_ID, builder.build());
	}
}
