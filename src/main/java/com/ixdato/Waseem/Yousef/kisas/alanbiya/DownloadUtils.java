/*
 * One static method opens an HTTP connection, rejects error statuses and listed media types, and
 * reports the content length. It then streams the body into the target file in buffer-sized chunks
 * and asks the listener after each chunk whether to stop. Cleanup runs in nested finally blocks,
 * so the file, the streams and the connection are released on every path.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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
 * Copies a URL's body to a file in chunks, reporting progress after each chunk.
 */
final class DownloadUtils {
    private DownloadUtils() {
    }

    /**
     * Reports progress and hands back whether the download is cancelled.
     */
    interface ProgressListener {
        int getBufferSize();

        /** Returns true when the download is cancelled and must stop. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * An HTTP error status or a media type listed as unacceptable fails with an IOException. A
     * download that fails or is cancelled leaves no file behind.
     */
    static void download(@NonNull final String fromUri, @NonNull final File toFile, @Nullable final String requestContentType, @Nullable final Collection<String> unacceptableContentTypes, @NonNull final ProgressListener listener) throws IOException {
        // The cast requires an http or https URL.
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (requestContentType != null) {
                connection.setRequestProperty("Accept", requestContentType);
            }
            // getResponseCode sends the request. Any 4xx or 5xx status then fails with the status
            // line in the message.
            final int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableContentTypes != null) {
                // Parameters are dropped and the type is lowercased. For example, "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", so the list must hold lowercase bare types.
                final String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableContentTypes.contains(mediaType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                }
            }
            // getContentLength returns -1 when the length is unknown, and that value is passed on
            // as is.
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(toFile);
            try {
                final byte[] buffer = new byte[listener.getBufferSize()];
                long progressBytes = 0;
                int chunk;
                do {
                    chunk = 0;
                    int count;
                    // read may return fewer bytes than requested, so this loop keeps filling until
                    // the buffer is full or read returns -1 at end of stream.
                    while (chunk < buffer.length && (count = in.read(buffer, chunk, buffer.length - chunk)) >= 0) {
                        chunk += count;
                    }
                    // Only the final chunk can be shorter than the buffer.
                    out.write(buffer, 0, chunk);
                    progressBytes += chunk;
                    // Example: an 8192-byte buffer and a 20000-byte body give chunks of 8192, 8192
                    // and 3616, with reported progress 8192, 16384 and 20000. A body of exactly
                    // 16384 bytes ends with an empty third chunk, so 16384 is reported twice.
                    if (listener.onProgress(progressBytes)) {
                        // A cancel returns with complete still false, so the finally block deletes
                        // the partial file.
                        return;
                    }
                } while (chunk == buffer.length);
                complete = true;
            } finally {
                out.close();
                in.close();
                // Both streams are closed before the delete, so no open stream still refers to the
                // file.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            // The connection is disconnected on every path, including the early HTTP and
            // content-type failures.
            connection.disconnect();
        }
    }
}
