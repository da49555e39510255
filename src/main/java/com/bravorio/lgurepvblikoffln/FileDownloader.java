/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras and records sourceUrl
 * and timestamp, then downloadFile resolves the target, holds a Wi-Fi lock and calls
 * Fetcher.download with a ProgressReporter. Cancel intents are matched in onStartCommand on the
 * main thread, which sets the volatile cancelled flag and the reporter's own flag while the worker
 * is still downloading. Every broadcast copies the extras of the request intent and then sets the
 * FROM_URI value and any stage-specific values.
 */
package com.bravorio.lgurepvblikoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file in the background and reports
 * its state through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * URL of the download in progress, written by the worker thread and read by onStartCommand to
     * decide whether a cancel request targets it.
     */
    private volatile String sourceUrl;
    /**
     * Timestamp extra of the current request, 0 when the request carried none; a nonzero value
     * lets older cancel requests be ignored.
     */
    private volatile long timestamp;
    /**
     * Reporter for the current download; onStartCommand and onDestroy set its cancelled flag so a
     * running download stops reporting.
     */
    ProgressReporter progressListener;

    LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    /**
     * Progress callback passed to Fetcher.download; it keeps the request's URL and a copy of its
     * intent so each progress broadcast carries the original extras.
     */
    final class ProgressReporter implements Fetcher.ProgressCallback {
        /**
         * Set from the service thread on cancel; onProgress hands it back to its caller.
         */
        boolean cancelled;

        private long totalBytes;
        private String url;
        private Intent intent;

        ProgressReporter(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int bufferSize() {
            // Five percent of the total size, but never below 2 MiB: for 100,000,000 bytes this
            // gives 5,000,000; for 10,000,000 bytes the 500,000 result is raised to 2,097,152, as
            // it is when no total was set.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only until cancellation; afterwards the call just returns
            // true.
            if (!cancelled) {
                sendProgress(url, progressBytes, totalBytes, intent);
            }

            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any send method runs, since all of them broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled so its reporter stops broadcasting progress and
        // reports cancellation to its caller.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were handled in onStartCommand; the running download keeps its source.
        if ("com.exampledev.lgurepvblikoffln.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored before downloading so cancel requests arriving in onStartCommand can be matched
        // against this download.
        sourceUrl = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.exampledev.lgurepvblikoffln.extra.TIMESTAMP", 0);

        String targetPath = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.exampledev.lgurepvblikoffln.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.exampledev.lgurepvblikoffln.extra.OVERWRITE", true);
        // A missing URL or target path ends in an ERROR broadcast, whose FROM_URI may then be
        // null.
        if ((sourceUrl != null) && (targetPath != null)) {
            File result = downloadFile(sourceUrl, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation is checked before the result, so a cancelled download reports CANCELLED
            // even when a file was returned.
            if (cancelled) {
                sendCancelled(sourceUrl, intent);
            } else if (result != null) {
                sendFinished(sourceUrl, result.getAbsolutePath(), intent);
            }
        } else {
            sendError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals("com.exampledev.lgurepvblikoffln.FileDownloader.action.CANCEL")) {
                final String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.exampledev.lgurepvblikoffln.extra.TIMESTAMP", 0);
                // Only a cancel older than the current download is ignored: cancel 100 against
                // download 200 is skipped, cancel 300 against 200 proceeds, and a 0 on either side
                // always proceeds.
                boolean shouldCancel = !((cancelTimestamp != 0) && (timestamp != 0) && (cancelTimestamp < timestamp));

                // A null URL cancels whatever is running; an empty URL never matches; otherwise
                // the URL must equal sourceUrl and pass the timestamp check.
                if ((url == null) || ((url.length() > 0) && url.equals(sourceUrl) && shouldCancel) ) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    sendCancelled(sourceUrl, intent);

                    stopSelf();
                }
            }
        }

        // Cancel intents still go on to the IntentService queue, so the service stops once they are
        // handled, but onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file after a download or when the file exists and overwrite is false, in
     * which case nothing is fetched or broadcast; returns null after an IOException.
     */
    private File downloadFile(String website, String target, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File result = null;
        if ((website != null) && (target != null)) {
            File targetFile = new File(target);
            // For a directory target the file name is guessed from the URL; the
            // IllegalArgumentException thrown when none is found is not caught here.
            if (targetFile.isDirectory()) {
                String name = URLUtil.guessFileName(website, null, null);
                if (name != null) {
                    targetFile = new File(targetFile, name);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            if (overwrite || !targetFile.exists()) {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = manager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in the finally block frees
                        // it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged and the download goes ahead without
                            // the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ignore) {
                            ignore.printStackTrace();
                        }
                    }

                    sendDownloading(website, targetFile.getAbsolutePath(), intent);

                    // The reporter gets a copy of the request intent so its progress broadcasts
                    // carry the same extras.
                    progressListener = new ProgressReporter(website, new Intent(intent));

                    Fetcher.download(website, targetFile, acceptHeader, unacceptableMimeTypes,
                            progressListener);

                    // Also reached when a download was cancelled; onHandleIntent tells the two
                    // apart through the cancelled flag.
                    result = targetFile;

                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(website, e.getMessage(), intent);
                } finally {
                    if (wifiLock != null) {
                        // Released only if held, since acquire may have failed.
                        if (wifiLock.isHeld()) wifiLock.release();
                    }
                }
            } else {
                result = targetFile;
            }
        }

        return result;
    }

    /**
     * Announces the resolved absolute target path, which can differ from the TO_PATH extra when
     * that extra named a directory.
     */
    private void sendDownloading(String fromUrl, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendFinished(String fromUrl, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message comes from the caught exception or a string resource and may be null.
     */
    private void sendError(String fromUrl, String message, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends both the bytes so far and the total set on the reporter, which stays 0 if no total was
     * provided.
     */
    private void sendProgress(String fromUrl, long progress, long total, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.PROGRESS_BYTES", progress);
        broadcastIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only the source URL besides the copied extras; no target path is added.
     */
    private void sendCancelled(String fromUrl, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI", fromUrl);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
