/*
 * Opens GET connections that fail on HTTP errors, checks a response's MIME type against a list,
 * and downloads a body to a file through a temporary .part file. openConnection must come first;
 * its connection is then checked and passed to downloadToFile, which disconnects it and reports
 * progress to a ProgressListener that can stop the transfer.
 */
package com.mivorio.dev662530.app850641;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader.
 */
public final class HttpUtils {
    /**
     * Told of a transfer's size and progress. onProgress returns true to stop the transfer.
     */
    public interface ProgressListener {
        boolean onProgress(long progress);

        void setTotalBytes(long total);

        int getUpdateThreshold();
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET request and reads the response status. A status of 400 or more throws, so a
     * returned connection always has a body to read.
     *
     * @param requestProperties further request headers, or null.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> requestProperties,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (requestProperties != null) {
            for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // getResponseCode sends the request and waits for the status line, so timeouts apply here.
        int status = connection.getResponseCode();
        if (status >= 400) {
            // The exception message carries the status, reason and url, for example "404 Not
            // Found: <url>".
            String message = status + " " + connection.getResponseMessage() + ": " + url;
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * True when the response's MIME type, without its parameters, is one of mimeTypes.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are cut off and the rest trimmed and lowercased: "Audio/MPEG; charset=x" is
        // looked up as "audio/mpeg"; a missing Content-Type counts as acceptable.
        int parameters = contentType.indexOf(';');
        if (parameters >= 0) {
            contentType = contentType.substring(0, parameters);
        }
        return mimeTypes.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * Streams the response body into a temporary file beside target, then renames it to target,
     * so target never holds a partial download. Progress is reported every
     * getUpdateThreshold() bytes.
     *
     * @return true when the file was written, false when the listener stopped the transfer.
     */
    static boolean downloadToFile(HttpURLConnection connection, File target, ProgressListener listener)
            throws IOException {
        File temp = new File(target.getPath() + ".part");
        boolean complete = true;
        // An unknown length (-1) is reported as 0.
        listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                // Progress is reported each time the bytes since the last report reach the
                // threshold: with 8192-byte reads and a threshold of 65536, reports come at 65536,
                // 131072 and so on.
                if (bytes - reported >= listener.getUpdateThreshold()) {
                    reported = bytes;
                    if (listener.onProgress(bytes)) {
                        complete = false;
                        break;
                    }
                }
            }
        } finally {
            // The connection is disconnected whether the copy finished, stopped or threw.
            connection.disconnect();
        }
        // A finished copy is renamed onto target; a stopped or unrenamable copy has its .part file
        // deleted, and only the rename failure throws.
        if (complete && temp.renameTo(target)) {
            return true;
        }
        temp.delete();
        if (complete) {
            throw new IOException("Unable to write " + target);
        }
        return false;
    }
}
