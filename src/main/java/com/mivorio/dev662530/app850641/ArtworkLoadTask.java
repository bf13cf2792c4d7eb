/*
 * Fetches the /7.html page from the host and port of a stream address in the background, reads up
 * to about 16K characters of it and parses the text with ShoutcastInfo.parse. doInBackground
 * leaves the reason for any failure in errorCode, and onPostExecute passes that code with the
 * address to onError before calling onResult.
 */
package com.mivorio.dev662530.app850641;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the status page (7.html) of a shoutcast stream's server. */
final class ArtworkLoadTask extends TrackInfoTask<String, ShoutcastInfo> {

	/** The page could not be fetched. */
	static final int ERROR_IO = -1;
	/** Any other failure; not remembered by the screens. */
	static final int ERROR_OTHER = -2;
	/** A page came back but is not the status line. */
	static final int ERROR_BAD_HTML = -3;

	/**
	 * Checked before each 1024-char read, so sixteen full reads stop at exactly 16384, but a page
	 * may run up to 17407 characters.
	 */
	private static final int MAX_CHARS = 16 * 1024;
	private final FileChooserListener listener;
	private String url;
	private int errorCode;

	ArtworkLoadTask(FileChooserListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params) {
		url = params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			// The stream's path and query are dropped. A missing port is -1, which selects the
			// protocol's default port.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A shoutcast server sends the page only to a browser; other clients get the audio.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_IO;
				return null;
			}
			StringBuilder page = new StringBuilder();
			InputStream in = connection.getInputStream();
			// ISO-8859-1 maps every byte to a char, so decoding never fails on any page.
			Reader reader = new InputStreamReader(in, "ISO-8859-1");
			char[] buffer = new char[1024];
			for (int n; page.length() < MAX_CHARS && (n = reader.read(buffer)) != -1 && !isCancelled(); )
				page.append(buffer, 0, n);
			reader.close();
			ShoutcastInfo info = ShoutcastInfo.parse(page.toString());
			if (info == null)
				errorCode = ERROR_BAD_HTML;
			return info;
		} catch (IOException e) {
			errorCode = ERROR_IO;
		} catch (RuntimeException e) {
			// An address that is not HTTP fails the cast above and lands here.
			errorCode = ERROR_OTHER;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null)
			listener.onError(url, errorCode);
		// Runs on every path, with null when onError has just been called.
		listener.onResult(info);
	}
}
