/*
 * Opens the connection and checks the status and content type before touching the target file. It
 * then copies the body in buffer-sized chunks, asking the callback after each chunk whether to go
 * on. The callback supplies the buffer size, gets the expected total once and hears every progress
 * step. A failure or stop inside the copy deletes the target, and the connection is always
 * disconnected.
 */
package com.bravorio.lgurepvblikoffln;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HttpURLConnection, reporting progress to a callback that can
 * stop it.
 */
final class Fetcher {
    interface ProgressCallback {
        void setTotalBytes(long totalBytes);
        int bufferSize();
        /** Called with the bytes copied so far after each chunk; returning true stops the copy. */
        boolean onProgress(long progressBytes);
    }

    private Fetcher() {
    }

    /**
     * A response that is not 2xx, or whose Content-Type is one of unacceptableMimeTypes, ends in an
     * IOException that says why. A copy that fails or is stopped leaves no partial target behind.
     */
    static void download(String url, File target, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                // Thrown before the target is opened, so an existing target file is left as it
                // was.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // The Content-Type is reduced to its lowercase media type, so Audio/MPEG;
                // charset=x is checked as audio/mpeg. The collection must hold lowercase entries
                // to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // An unknown length, given as -1, is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                // bufferSize must be above 0; a zero-length buffer reads nothing and the copy ends
                // at once.
                byte[] buffer = new byte[callback.bufferSize()];
                long progress = 0;
                boolean stopped = false;
                int filled;
                // Each step is one full buffer except the last. With a 4096-byte buffer, a
                // 10000-byte body reports 4096, 8192 and 10000.
                while (!stopped && (filled = readChunk(in, buffer)) > 0) {
                    out.write(buffer, 0, filled);
                    progress += filled;
                    stopped = callback.onProgress(progress);
                }
                // A stop returns normally without an exception, but the target has been deleted.
                complete = !stopped;
            } finally {
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Fills the buffer, or what is left of the body; 0 at its end. */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        int read;
        // Loops because one read may return fewer bytes than asked. Stopping only on -1 means a
        // short chunk marks the end of the body.
        while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
            filled += read;
        }
        return filled;
    }
}
