/*
 * Fetches the SHOUTCAST status page of a live stream on a background step and parses its
 * comma-separated line into TrackMetadata. On failure the background step records a negative error
 * code in a field and returns TrackMetadata.empty(). The result step then calls onError with the
 * URL and code, and it calls onMetadata in every case.
 */
package com.lorvivex.fartsoundsprank;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page (7.html on the stream's host and port) into
 * TrackMetadata. A failure is reported to onError and still delivers TrackMetadata.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
    /** The page is not a SHOUTCAST status line. */
    static final int ERROR_UNPARSABLE = -1;
    /** The network failed; worth another try. */
    static final int ERROR_IO = -2;
    /** The server answered with a status other than 200. */
    static final int ERROR_HTTP = -3;

    public interface Callback {
        void onMetadata(TrackMetadata metadata);

        /**
         * The default does nothing, so a caller that wants only metadata implements onMetadata
         * alone.
         */
        default void onError(String url, int code) {
        }
    }

    private final Callback callback;
    private String url;
    /**
     * Zero until a failure sets one of the negative ERROR codes.
     */
    private int error;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    static TrackMetadata parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The start index skips the six characters of "<body>". The limit of 7 keeps commas inside
        // the song title: "12,1,40,100,9,128,A, B" gives 12 current listeners, bitrate 128 and
        // title "A, B".
        String[] parts = page.substring(start + 6, end).split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.streamStatus = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
            // Six fields with no title give an empty title; a non-number in any of the first six
            // makes the page unparsable.
            metadata.songTitle = parts.length > 6 ? parts[6] : "";
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // stream.getPort() is -1 when the stream URL names no port, and the URL constructor
            // then uses the protocol's default port; the stream's own path is dropped.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // A SHOUTCAST server sends the audio itself to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits apply to connecting and to each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return TrackMetadata.empty();
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Reading stops once the page holds 64 KiB, so it keeps at most one 4096-byte
                    // buffer beyond that.
                    for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
                        page.write(buffer, 0, n);
                    }
                }
                TrackMetadata metadata = parse(page.toString("UTF-8"));
                if (metadata == null) {
                    error = ERROR_UNPARSABLE;
                    return TrackMetadata.empty();
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_IO;
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // onError runs before onMetadata, which still receives the empty metadata.
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onMetadata((TrackMetadata) result);
    }
}
