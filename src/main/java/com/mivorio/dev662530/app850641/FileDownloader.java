package com.mivorio.dev662530.app850641;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper {@link IntentService} that downloads a file from a remote URI and stores
 * it locally.  Progress updates are transmitted via a local broadcast intent.
 */
public class FileDownloader extends IntentService {
    /**
     * Broadcast intent sent when downloading starts.  Attributes
     * are encoded in the Intent as extras with the following keys:
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * <li>{@link #EXTRA_TO_PATH}</li>
     * </ul>
     * Additionally, any extra data sent as part of the initial intent is
     * also passed along with the updated intent.
     */
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev662530.app850641.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast intent sent when downloading is in progress.  Attributes
     * are encoded in the Intent as extras with the following keys:
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * <li>{@link #EXTRA_PROGRESS_BYTES}</li>
     * <li>{@link #EXTRA_TOTAL_BYTES}</li>
     * </ul>
     * Additionally, any extra data sent as part of the initial intent is
     * also passed along with the updated intent.
     */
    static final String BROADCAST_PROGRESS = "com.mivorio.dev662530.app850641.FileDownloader.broadcast.PROGRESS";
    /**
     * Broadcast intent sent after downloading is complete.
     * Attributes are encoded in the Intent as extras with the following keys:
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * <li>{@link #EXTRA_TO_PATH}</li>
     * </ul>
     * Additionally, any extra data sent as part of the initial intent is
     * also passed along with the updated intent.
     */
    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev662530.app850641.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Broadcast intent sent if an error occurs while attempting to download
     * the file.  Attributes are encoded in the Intent as extras with the
     * following keys:
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * <li>{@link #EXTRA_ERROR_MESSAGE}</li>
     * </ul>
     * Additionally, any extra data sent as part of the initial intent is
     * also passed along with the updated intent.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev662530.app850641.FileDownloader.broadcast.ERROR";

    /**
     * Broadcast intent sent after download is cancelled.
     * Attributes are encoded in the Intent as extras with the following keys:
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * </ul>
     * Additionally, any extra data sent as part of the initial intent is
     * also passed along with the updated intent.
     */
    static final String BROADCAST_CANCELLED = "com.mivorio.dev662530.app850641.FileDownloader.broadcast.CANCELLED";
    /**
     * Intent action to cancel the current download.
     * The {@link #EXTRA_FROM_URI}, if set, ensures that only the download
     * with the matching source URL is cancelled.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev662530.app850641.FileDownloader.action.CANCEL";
    /**
     * Intent extra used to specify the URI of the remote file to download.
     */
    static final String EXTRA_FROM_URI = "com.mivorio.dev662530.app850641.extra.FROM_URI";

    /**
     * Intent extra used to specify local file name to store the download
     * results.
     */
    static final String EXTRA_TO_PATH = "com.mivorio.dev662530.app850641.extra.TO_PATH";
    /**
     * Intent extra used to specify the timestamp of the intent.
     */
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev662530.app850641.extra.TIMESTAMP";
    /**
     * Intent extra used to specify the Accept header for the request.
     */
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev662530.app850641.extra.ACCEPT_HEADER";

    /**
     * Intent extra holding a String ArrayList of MIME types. A response HttpUtils finds among them
     * is reported as an error instead of saved.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev662530.app850641.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Intent extra used to specify if the download should overwrite any
     * existing file with the same name.
     */
    static final String EXTRA_OVERWRITE = "com.mivorio.dev662530.app850641.extra.OVERWRITE";

    /**
     * Intent extra used to return an error message if an error occurs
     * before or during download.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev662530.app850641.extra.ERROR_MESSAGE";

    /**
     * Intent extra used to return the current number of bytes downloaded
     * in {@link #BROADCAST_PROGRESS} intents.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev662530.app850641.extra.PROGRESS_BYTES";

    /**
     * Intent extra used to return the total number of bytes for the
     * requested download in {@link #BROADCAST_PROGRESS} intents.
     */
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev662530.app850641.extra.TOTAL_BYTES";

    /**
     * {@link android.app.Service} constructor.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * These three are written on the worker thread and read in onStartCommand on the main thread.
     * volatile makes those writes visible across the two threads.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download. Cancelling sets its flag so the transfer learns of it through
     * onProgress.
     */
    ProgressReporter progressReporter;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Rebroadcasts each progress callback as BROADCAST_PROGRESS, carrying the start intent's
     * extras.
     */
    private final class ProgressReporter implements HttpUtils.ProgressListener {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        boolean cancelled;

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // The caller's extras go in first, so the keys written below override any of
                    // the same name.
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            // Returning true hands the cancel to HttpUtils. Once cancelled, no more progress
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final int getUpdateThreshold() {
            // Reports at most every 5% of the total, but never more often than every 2 MiB. A 100
            // MiB file gives 5,242,880 bytes. A 10 MiB file or an unknown total (0) gives
            // 2,097,152. The int cast clamps totals above about 40 GiB to Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    /**
     * Download the file at the requested URI and store it locally. If all
     * parameters are valid and the download succeeds, the {@link java.io.File}
     * instance of the downloaded file is returned.  If there is an error
     * during downloading or the content type is unacceptable, an error
     * intent is broadcast and null is returned.
     *
     * @param fromUri           remote URI of the file to download.
     * @param toPath            local path to store the download file into.
     * @param acceptHeader      value for the Accept header of the request.
     * @param unacceptableMimeTypes list of unacceptable MimeTypes
     * @param overwrite         pass true to overwrite any existing file with
     *                          the same name, otherwise, pass false to return
     *                          the existing file without attempting to download.
     * @param originalIntent    originalIntent used to start the service.
     * @return the downloaded {@link java.io.File}, or null if the URI or local
     * path are null or the download failed.
     * @throws IllegalArgumentException if no file name can be determined.
     */
    private File downloadFile(
            String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite, final Intent originalIntent) {
        // Returns null without any broadcast. onHandleIntent already reports missing parameters.
        if (fromUri == null || toPath == null) {
            return null;
        }
        File result = new File(toPath);
        // When toPath is a directory, the file name comes from the URL. Otherwise toPath is taken
        // as the file itself.
        if (result.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                result = new File(result, filename);
            }
        }
        // With overwrite false and an existing file, there is no network request and no
        // DOWNLOADING broadcast. The existing file is returned and onHandleIntent still sends
        // DOWNLOADED.
        if (overwrite || !result.exists()) {
            // Hold a wifi lock while downloading.
            WifiManager.WifiLock wakeLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
            try {
                if (wakeLock != null) {
                    // Not reference counted, so one release frees the lock. The finally block
                    // checks isHeld because acquire may have failed.
                    wakeLock.setReferenceCounted(false);
                    try {
                        wakeLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        // Ignored; the download goes on without the lock.
                        ex.printStackTrace();
                    }
                }
                final String localPath = result.getAbsolutePath();
                // Notify any listeners of download start
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    downloadingIntent.putExtras(originalIntent.getExtras());
                }
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, localPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
                progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                // The 30 and 60 second timeouts are given in milliseconds.
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null) {
                        if (HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            // Thrown as an IOException so it takes the same path as network
                            // errors. Its message becomes EXTRA_ERROR_MESSAGE in the error
                            // broadcast.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    HttpUtils.downloadToFile(connection, result, progressReporter);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), originalIntent);
                return null;
            } finally {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
        return result;
    }

    /**
     * Intent service callback.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // onStartCommand has handled a cancel; it is only queued so that it counts for stopSelf.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields so a cancel arriving in onStartCommand can be matched against the
        // download in progress.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrites unless the caller explicitly passes false.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        File result = null;
        if (fromUri != null && toPath != null) {
            result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked after the download returns, so a cancelled download never sends DOWNLOADED,
            // even if a file was written.
            if (cancelled) {
                // Download was cancelled
                broadcastCancelled(fromUri, intent);
                return;
            }
        } else {
            // Sent when the URI or path is missing. EXTRA_FROM_URI may then be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A null result means an error broadcast has already been sent.
        if (result != null) {
            // Notify any listeners of download end
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy on the worker thread. That lets a cancel reach a running download. super still
        // queues this intent for onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // Cancel if either no FROM_URI parameter, or a matching
                    // FROM_URI parameter value.
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel counts as newer when either timestamp is missing (0), or when it is
                    // stamped at or after the current download's start intent. With a download
                    // stamped 1000, a cancel stamped 999 is ignored and one stamped 1000 applies.
                    boolean isNewer = timestamp == 0 ||
                            this.timestamp == 0 ||
                            timestamp >= this.timestamp;
                    // A cancel with no FROM_URI stops whatever is running. An empty FROM_URI never
                    // matches. Otherwise the URI must equal the current download's and the cancel
                    // must be newer.
                    if (fromUri == null ||
                            (fromUri.length() > 0 &&
                                    fromUri.equals(this.fromUri) &&
                                    isNewer)) {
                        cancelled = true;
                        if (progressReporter != null) {
                            progressReporter.cancelled = true;
                        }
                        // Reports this.fromUri, the running download, not the cancel's own URI.
                        // onHandleIntent also broadcasts CANCELLED when downloadFile returns, so
                        // listeners can get it twice for one download.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Tells a still-running download to stop reporting progress. Its result is then treated as
        // cancelled.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Broadcast an error downloading intent.
     *
     * @param fromUri the URI we failed to download the file from.
     * @param errorMessage error message.
     * @param originalIntent original intent starting the service
     */
    private void broadcastError(String fromUri, String errorMessage, final Intent originalIntent) {
        Intent updatedIntent = new Intent();
        updatedIntent.setAction(BROADCAST_ERROR);
        updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error and cancel intents carry the caller's extras, with EXTRA_FROM_URI written over
        // them.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            updatedIntent.putExtras(originalIntent.getExtras());
        }
        updatedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        updatedIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(updatedIntent);
    }

    /**
     * Broadcast a cancelled downloading intent.
     *
     * @param fromUri       the URI we are downloading the file from.
     * @param originalIntent original intent starting the service
     */
    private void broadcastCancelled(String fromUri, final Intent originalIntent) {
        Intent updatedIntent = new Intent();
        updatedIntent.setAction(BROADCAST_CANCELLED);
        updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            updatedIntent.putExtras(originalIntent.getExtras());
        }
        updatedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(updatedIntent);
    }
}
