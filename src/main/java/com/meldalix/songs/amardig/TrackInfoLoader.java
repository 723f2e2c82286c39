/*
 * Probes a song path on whatever thread runs it and reports to a listener. For http and https
 * paths it sends a request, and the status and headers become a TrackDetails. Other paths are
 * checked as local files. A run ends with one onLoaded call, after any onError.
 */
package com.meldalix.songs.amardig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a song's TrackDetails on the thread that runs it: for an http address the response's
 * content type, length and icy- headers, for a file that it exists. A failure is reported once
 * through onError (ERROR_IO for an I/O error, ERROR_HTTP for an HTTP error status) and then as
 * onLoaded(null).
 */
final class TrackInfoLoader implements Runnable {

    static final int ERROR_IO = -1;
    static final int ERROR_HTTP = -3;

    interface TrackInfoListener {

        void onLoaded(TrackDetails details);

        void onError(String message, int code);
    }

    private final String path;
    private final TrackInfoListener listener;

    TrackInfoLoader(String path, TrackInfoListener listener) {
        this.path = path;
        this.listener = listener;
    }

    static boolean isHttp(String path) {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    @Override
    public void run() {
        TrackDetails details;
        try {
            // An IOException from either branch, such as a malformed URL or a refused connection,
            // is reported as ERROR_IO and gives onLoaded(null).
            details = isHttp(path) ? readResponse() : readFile();
        } catch (IOException e) {
            listener.onError(e.toString(), ERROR_IO);
            details = null;
        }
        listener.onLoaded(details);
    }

    private TrackDetails readResponse() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        try {
            int status = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 gives 2 and passes, while 404
            // gives 4 and is reported.
            if (status / 100 != 2) {
                listener.onError("HTTP " + status + " " + connection.getResponseMessage(), ERROR_HTTP);
                return null;
            }
            // getContentLength gives -1 when no length is sent or the length does not fit in an
            // int; each absent icy- header is null.
            return new TrackDetails(connection.getContentType(), connection.getContentLength(),
                    connection.getHeaderField("icy-name"), connection.getHeaderField("icy-description"),
                    connection.getHeaderField("icy-genre"), connection.getHeaderField("icy-url"));
        } finally {
            connection.disconnect();
        }
    }

    private TrackDetails readFile() throws IOException {
        File file = new File(path);
        // A directory or a missing path fails isFile and becomes an ERROR_IO report.
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        return new TrackDetails(URLConnection.guessContentTypeFromName(path), file.length(),
                null, null, null, null);
    }
}
