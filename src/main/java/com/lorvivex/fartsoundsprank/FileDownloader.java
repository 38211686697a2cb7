/*
 * Downloads one URL to a file path per queued request and broadcasts its progress locally, taking
 * cancels as they arrive. Requests run one after another on the IntentService worker thread, while
 * a cancel intent is recorded in onStartCommand on the main thread. The copy loop checks the
 * shared cancel map before every read, so it can stop a download under way. A request counts as
 * cancelled when its TIMESTAMP extra is no later than the time stored for its URL.
 */
package com.lorvivex.fartsoundsprank;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL to a file, one request at a time, reporting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR; each report carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.lorvivex.fartsoundsprank.extra.";
    private static final String ACTION_CANCEL = "com.lorvivex.fartsoundsprank.FileDownloader.action.CANCEL";

    /** When each URL was last cancelled: requests made until then are dropped. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is taken here, as it comes, so that it stops the download under way. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a TIMESTAMP stores Long.MAX_VALUE, which drops every request for
            // that URL, earlier or later.
            cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        // The cancel intent is still queued, and onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long time = cancelled.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without a TIMESTAMP counts as 0, so any recorded cancel for its URL drops it;
        // a request stamped 1000 survives a cancel stamped 999.
        return time != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= time;
    }

    private void report(String result, Intent request, Intent extras) {
        // Result extras are put after the request's, so a result key replaces a request extra of
        // the same name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lorvivex.fartsoundsprank.FileDownloader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request).putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        report("DOWNLOADING", request, new Intent());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any final status other than 200 fails the request as an IOException carrying the
                // code and message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any ";" parameters is compared, so "text/html;
                // charset=utf-8" is tested as "text/html".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException("Not a sound: " + type);
                }
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; !isCancelled(request) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // PROGRESS goes out at most once per 64 KiB written; with full 8192-byte
                        // reads that is every eighth read.
                        if (done - reported >= 65536) {
                            reported = done;
                            report("PROGRESS", request, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Checked again after the streams close, so a cancel that comes after the last read
            // still deletes the file and reports CANCELLED.
            if (isCancelled(request)) {
                file.delete();
                report("CANCELLED", request, new Intent());
            } else {
                report("DOWNLOADED", request, new Intent());
            }
        } catch (IOException e) {
            // A partly written file is deleted before ERROR is reported.
            file.delete();
            report("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        }
    }
}
