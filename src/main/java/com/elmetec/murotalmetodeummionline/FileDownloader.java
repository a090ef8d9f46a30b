/*
 * Downloads files on the IntentService's single worker thread, so requests run one after another
 * in the order they arrive. A CANCEL intent is recorded in cancelTimes as soon as it arrives, on
 * the main thread. The download loop checks that map between chunks. A request counts as cancelled
 * when a CANCEL for its uri carries a TIMESTAMP at or after its own. Each outcome goes out as a
 * local broadcast whose action ends in the outcome's name and whose extras copy the request's, so
 * a receiver can tell which request it belongs to.
 */
package com.elmetec.murotalmetodeummionline;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, broadcasting DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR; each broadcast carries the request's extras
 * (AUTOPLAY, AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME among them).
 */
public class FileDownloader extends IntentService {
    /**
     * Each extra key is EXTRA plus a name such as FROM_URI, and each broadcast action is PREFIX
     * plus FileDownloader.broadcast. plus an outcome name.
     */
    private static final String PREFIX = "com.elmetec.murotalmetodeummionline.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * The TIMESTAMP of the last CANCEL for each uri; it cancels the requests made before it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, on the main thread, since the download it cancels may be running on the
        // worker thread that would otherwise get to the CANCEL only after it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Keyed by uri, so a later CANCEL for the same uri replaces the earlier time; a CANCEL
            // without a TIMESTAMP records 0.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL was already recorded in onStartCommand, so its queued copy has nothing left
        // to do here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any status other than 200 becomes an ERROR before DOWNLOADING is sent, so a
                // receiver can get ERROR without a DOWNLOADING first.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                final String type = connection.getContentType();
                final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut off and the type is lower-cased: "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg", so the list must hold lower-case types.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                send(result(intent, "DOWNLOADING"));
                // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
                // carries -1.
                final long total = connection.getContentLength();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    long progress = 0;
                    long reported = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read, so a cancel takes effect within one 8192-byte
                        // chunk; try-with-resources still closes both streams on the break.
                        if (isCancelled(uri, intent)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        progress += count;
                        // Twice a second at most, as each one updates the notification.
                        if (System.currentTimeMillis() - reported >= 500) {
                            // reported starts at 0, so the first chunk is always reported. After
                            // that, a chunk that arrives 300 ms after the last report is not
                            // reported.
                            reported = System.currentTimeMillis();
                            send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Checked again after the loop, so a CANCEL that arrives after the last chunk still
            // deletes the finished file and sends CANCELLED instead of DOWNLOADED.
            if (isCancelled(uri, intent)) {
                file.delete();
                send(result(intent, "CANCELLED"));
            } else {
                send(result(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Removes the partial or empty file, so no incomplete download is left at TO_PATH.
            file.delete();
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    private boolean isCancelled(String uri, Intent request) {
        final Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    /**
     * putExtras copies all of the request's extras, AUTOPLAY and the rest, onto the broadcast.
     */
    private static Intent result(Intent request, String name) {
        return new Intent(PREFIX + "FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
