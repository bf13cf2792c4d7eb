/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, folder and type from the intent. copyToSoundFolder then opens the source and writes it
 * out, through MediaStore from API 29 or as a public file plus a MediaStore row before that. The
 * returned content Uri becomes the system default for that type. Any IOException or
 * RuntimeException, a null item included, becomes an ERROR reply instead.
 */
package com.mivorio.dev662530.app850641;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (from the app's assets or from the web) into the shared sound folders and makes
 * it the default ringtone, notification sound or alarm sound. It answers with RINGTONE_SET or
 * ERROR as local broadcasts.
 */
public class SetRingtoneService extends IntentService {

	static final String PREFIX = "com.mivorio.dev662530.app850641.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		// A missing type means ringtone; the same value goes back in every reply, success or
		// error.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			Uri sound = copyToSoundFolder(item, intent.getStringExtra(AUDIO_FOLDER), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			reply = new Intent(RINGTONE_SET).putExtra(Intent.EXTRA_STREAM, sound);
		} catch (IOException | RuntimeException e) {
			// String.valueOf turns a null message into the text "null", so the extra is never
			// null.
			reply = new Intent(ERROR).putExtra(Intent.EXTRA_TEXT, String.valueOf(e.getMessage()));
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT).putExtra(RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private Uri copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
		String name = Uri.parse(item.url).getLastPathSegment();
		// Unknown extensions give null here, which is why audio/mpeg is the fallback below.
		String mimeType = URLConnection.guessContentTypeFromName(name);
		// Any type other than ringtone or notification, alarm included, goes to the alarms folder.
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
		ContentValues values = new ContentValues();
		// A null or empty title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// For the three known types exactly one flag is true; any other type leaves all three
		// false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		// Asset items are read from "folder/url" inside the assets, or from url alone when the
		// folder is null or empty; others are downloaded from url.
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
				: new URL(item.url).openStream();
		// The input is opened before the try, so the finally only closes a stream that exists;
		// copy closes the output itself.
		try {
			// From API 29 the bytes go through the inserted row's output stream, and RELATIVE_PATH
			// places the file in the chosen folder.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, resolver.openOutputStream(sound));
				return sound;
			}
			// Before API 29 the folder is created if needed and the file written directly, then
			// registered with its DATA path.
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies in 16 KiB chunks until read returns -1 and closes the output even when a read or
	 * write fails; the input stays open for the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[16 * 1024];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
