/*
 * Runs HTTP downloads as a started service. onStartCommand keys each download by FROM_URI in the
 * shared downloads map and starts a Download thread, or flags the matching one on CANCEL. Each
 * thread checks the target, status and content type, streams into a .part file renamed over
 * TO_PATH, and broadcasts its steps locally. Whatever the outcome, the thread's finally removes
 * its entry through finished, and the service stops itself once the map is empty, using the last
 * start id it saw.
 */
package com.meldalix.songs.amardig;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each download on a thread of its own; CANCEL stops the
 * download of FROM_URI. Each step is broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR) with FROM_URI, TO_PATH and the AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT extras
 * the download was started with.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.meldalix.songs.amardig.extra.";
    private static final String BROADCAST = "com.meldalix.songs.amardig.FileDownloader.broadcast.";
    /**
     * Progress broadcasts are spaced at least this far apart; a download lasting 3 seconds sends
     * at most about six, plus the final one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /** A read waits at most this long, so a cancel reaches a download whose server stalls. */
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /** The downloads under way, by FROM_URI; guarded by itself. */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * Highest start id seen; finished passes it to stopSelf, which then stops the service only if
     * no later start has arrived.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null FROM_URI starts nothing, and a CANCEL without one finds no download.
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (downloads) {
            // Recorded under the lock so finished always stops with the newest id.
            lastStartId = startId;
            Download download = downloads.get(fromUri);
            if ("com.meldalix.songs.amardig.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                if (download != null) {
                    download.cancel();
                }
            } else if (download == null && fromUri != null) {
                download = new Download(intent);
                downloads.put(fromUri, download);
                download.start();
            }
            // Reached when nothing is running, such as after a cancel for an unknown uri;
            // otherwise the last download's finished stops the service.
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        }
        // Not sticky: if the process is killed, downloads under way are not resumed.
        return START_NOT_STICKY;
    }

    private void finished(String fromUri) {
        synchronized (downloads) {
            // Called from the download thread; the lock makes the removal and the empty check one
            // step against a concurrent onStartCommand.
            downloads.remove(fromUri);
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    private class Download extends Thread {

        private final Intent intent;
        private final String fromUri;
        private final String toPath;
        /**
         * Volatile so the flag set by cancel on the service thread is seen by the download thread.
         */
        private volatile boolean cancelled;

        Download(Intent intent) {
            this.intent = intent;
            fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        }

        /** The download stops at its next read. */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            File file = new File(toPath);
            // Data goes to a .part file first, so TO_PATH is never left holding a partial
            // download.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                // Without OVERWRITE, an existing file ends the download with an ERROR broadcast.
                if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                    throw new IOException(file.getName() + " is already there");
                }
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Anything outside 200-299, such as 404 or 304, is reported as an error with its
                // code and message.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                        EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are dropped and case is folded before the check, so "Text/HTML;
                // charset=utf-8" matches an entry "text/html"; entries must therefore be lower
                // case.
                if (type != null && unacceptable != null && unacceptable.contains(
                        type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // An unknown length (-1) becomes 0, so a TOTAL_BYTES of 0 means the size is not
                // known.
                long total = Math.max(connection.getContentLengthLong(), 0);
                // Sent only after every check has passed.
                send(result("DOWNLOADING"));
                long bytes = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    long lastProgress = System.currentTimeMillis();
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        // Checked after each read returns, so a cancel during a stalled read waits
                        // for data or for the read timeout.
                        if (cancelled) {
                            throw new InterruptedIOException("cancelled");
                        }
                        out.write(buffer, 0, n);
                        bytes += n;
                        // With reads arriving every 100 ms, progress goes out on about every fifth
                        // read, once 500 ms have passed since the last one.
                        if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = System.currentTimeMillis();
                            send(progress(bytes, total));
                        }
                    }
                }
                // Always sent once after the loop, so listeners see the final count even when the
                // throttle skipped it.
                send(progress(bytes, total));
                // The old file is removed first so that the rename does not depend on replacing an
                // existing target.
                if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                    throw new IOException("Unable to write " + toPath);
                }
                send(result("DOWNLOADED"));
            } catch (IOException e) {
                // Any partial data is discarded, so a new request starts from zero.
                part.delete();
                // The flag decides the outcome, so any I/O failure after a cancel, including the
                // InterruptedIOException thrown above, is reported as CANCELLED.
                if (cancelled) {
                    send(result("CANCELLED"));
                } else {
                    Intent error = result("ERROR");
                    error.putExtra(EXTRA + "ERROR_MESSAGE",
                            (e.getMessage() != null ? e.getMessage() : e.toString()));
                    send(error);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Runs on every path, so the map entry goes away and the service can stop.
                finished(fromUri);
            }
        }

        private Intent progress(long bytes, long total) {
            Intent progress = result("PROGRESS");
            progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
            return progress;
        }

        /**
         * Every broadcast echoes the start intent's FROM_URI, TO_PATH, cache filename and autoplay
         * extras, so receivers can match it to their request; AUTOPLAY defaults to false.
         */
        private Intent result(String name) {
            Intent result = new Intent(BROADCAST + name);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA + "FROM_URI", fromUri);
            result.putExtra(EXTRA + "TO_PATH", toPath);
            result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                    intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
            return result;
        }

        private void send(Intent intent) {
            // Local broadcasts reach only receivers in this app's process.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
