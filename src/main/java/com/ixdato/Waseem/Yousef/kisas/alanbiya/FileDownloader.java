/*
 * Downloads one URL at a time to a local file on the IntentService worker thread and reports each
 * step as a local broadcast that copies the request's extras: DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED. Requests run through onHandleIntent, then downloadFile, which
 * holds a Wi-Fi lock and hands a DownloadProgressListener to DownloadUtils.download. Cancel
 * requests are handled on the main thread in onStartCommand, matched against the URI and timestamp
 * that the worker stored in volatile fields. A match sets cancelled flags, which the listener and
 * onHandleIntent read. broadcastManager is set in onCreate, so no broadcast can be sent before it.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    @NonNull
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag from the main thread
     * to stop the transfer in progress.
     */
    @Nullable
    DownloadProgressListener progressReporter;
    /**
     * Volatile because it is written on the main thread and read on the worker thread; once true
     * it is not reset by this class.
     */
    private volatile boolean cancelled;
    /**
     * Identify the download in progress, so that onStartCommand can tell whether a cancel request
     * targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    @SuppressWarnings("unused")
    public FileDownloader() {
        // The name is given to the worker thread that IntentService creates.
        super("FileDownloader");
    }

    @Nullable
    private File downloadFile(@NonNull final String fromUri, @NonNull final String toPath, @Nullable final String requestContentType, @Nullable final Collection<String> unacceptableContentTypes, final boolean overwrite, @Nullable final Intent originalIntent) {
        // Returns null when either argument is null or the transfer throws IOException; an
        // IllegalArgumentException from an unguessable name is not caught.
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory target gets a file name guessed from the URL, usually its last path
            // segment.
            if (toFile.isDirectory()) {
                final String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            // With overwrite off, an existing file counts as success with no transfer and no
            // DOWNLOADING broadcast, so the caller still reports DOWNLOADED.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }
            // Keep Wi-Fi awake while downloading
            final WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            final WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally undoes the acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged, and the download continues without the
                        // lock.
                        wifiLock.acquire();
                    } catch (final UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // FROM_URI and TO_PATH are put after the copied extras, so they replace the
                // request's values; TO_PATH holds the resolved file, not the directory that was
                // passed.
                final Intent progressIntent = new Intent();
                progressIntent.setAction("com.example.kisas.alanbiya.FileDownloader.broadcast.DOWNLOADING");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.example.kisas.alanbiya.extra.TO_PATH", toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(progressIntent);

                progressReporter = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                // The listener's onProgress returns its cancelled flag, which is how a cancel
                // request reaches this call.
                DownloadUtils.download(fromUri, toFile, requestContentType, unacceptableContentTypes, progressReporter);
                // Also reached if a cancel arrived mid-transfer; onHandleIntent checks the
                // cancelled flag before it reports success.
                return toFile;
            } catch (final IOException e) {
                e.printStackTrace();

                // The error is reported here, so the null return tells onHandleIntent to send
                // nothing more.
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // The lock is released on success, IOException and any other exception alike.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastCancelled(@Nullable final String fromUri, @Nullable final Intent originalIntent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.kisas.alanbiya.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(@Nullable final String fromUri, @Nullable final String error, @Nullable final Intent originalIntent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.kisas.alanbiya.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.example.kisas.alanbiya.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because every broadcast path uses it, and onCreate runs before any command is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running transfer at its next progress callback when the service is destroyed,
        // for example by stopSelf after a cancel.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        // A CANCEL was handled in onStartCommand; queued like any intent, it is no download.
        if ("com.example.kisas.alanbiya.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields for matching cancel requests; the timestamp is 0 when the extra is
        // absent.
        fromUri = intent.getStringExtra("com.example.kisas.alanbiya.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.kisas.alanbiya.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("com.example.kisas.alanbiya.extra.TO_PATH");
        final String contentType = intent.getStringExtra("com.example.kisas.alanbiya.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.example.kisas.alanbiya.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the request says otherwise.
        final boolean overwrite = intent.getBooleanExtra("com.example.kisas.alanbiya.extra.OVERWRITE", true);
        // A missing URI or target path is reported as ERROR, and no download is tried.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File downloadedFile = downloadFile(fromUri, toPath, contentType, unacceptableContentTypes, overwrite, intent);
        // Cancellation wins over a returned file: CANCELLED is sent instead of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file means the failure was already broadcast as ERROR.
        if (downloadedFile != null) {
            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.example.kisas.alanbiya.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.example.kisas.alanbiya.extra.TO_PATH", downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(@Nullable final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.example.kisas.alanbiya.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.example.kisas.alanbiya.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.kisas.alanbiya.extra.TIMESTAMP", 0);
                // A zero on either side skips the check; otherwise the cancel must be no older
                // than the download, so cancel 500 against download 400 passes and 300 against 400
                // is ignored.
                boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running; an empty URI never matches; any other
                // URI must equal the current download's.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }

                    // Reports the running download's URI, not the request's; onHandleIntent sends
                    // its own CANCELLED once downloadFile returns.
                    broadcastCancelled(this.fromUri, intent);

                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued here, which is why onHandleIntent skips the CANCEL
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns byte counts into PROGRESS broadcasts and passes the cancellation flag back through
     * onProgress's return value.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private String fromUri;
        @Nullable
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called, and PROGRESS broadcasts carry that value.
         */
        private long totalBytes;
        boolean cancelled;

        DownloadProgressListener(@NonNull final String fromUri, @Nullable final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Reads 5% of the total, but no less than 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 or an unknown 0 gives 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned.
            if (!cancelled) {
                final Intent progressIntent = new Intent();
                progressIntent.setAction("com.example.kisas.alanbiya.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.example.kisas.alanbiya.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.example.kisas.alanbiya.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
