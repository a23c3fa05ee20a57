/*
 * Runs downloads one request at a time on the IntentService worker thread and reports each step as
 * a local broadcast. A CANCEL intent is recorded in cancels by onStartCommand on the main thread,
 * then queued like any other request. onHandleIntent checks that map before connecting and before
 * each read, and removes the entry when the CANCEL itself comes up in the queue. Bytes stream into
 * the path from AudioCacheMap.toTempPath and are renamed to TO_PATH only when complete. Each
 * outcome is broadcast as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, and every
 * broadcast carries the request's extras.
 */
package dorlevo.ibn.elqayem.jannah;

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
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time over HTTP or HTTPS. The file is written to its temp path and moved
 * to TO_PATH once it is complete. CANCEL is acted on in onStartCommand, so it reaches the download
 * in hand as well as the queued ones.
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the latest CANCEL for each URL: a request for the URL made before it is
     * cancelled. The entry goes when the CANCEL itself is handled, after every earlier request.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate, so send may only be called after the service has been created.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy with an earlier
        // download, so recording the CANCEL here lets the running loop see it at its next read.
        if (intent != null && "dorlevo.ibn.elqayem.jannah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String url = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                cancels.put(url, getTime(intent));
            }
        }
        // The super call queues every intent, CANCEL included, so the CANCEL later reaches
        // onHandleIntent behind the requests it cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String url = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI");
        if ("dorlevo.ibn.elqayem.jannah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (url != null) {
                // The two-argument remove drops the entry only if it still holds this CANCEL's
                // time, so a newer CANCEL stored meanwhile stays in force.
                cancels.remove(url, getTime(intent));
            }
            return;
        }
        final String toPath = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.TO_PATH");
        if (url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(intent, "No URL or path to download");
            return;
        }
        if (isCancelled(intent, url)) {
            send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));

        // The download goes to the temp path first, so TO_PATH only ever gets a complete file
        // through the rename below.
        final File tempFile = new File(AudioCacheMap.toTempPath(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final String accept = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error, including redirects that were not
            // followed, such as 301.
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP error " + code + " " + connection.getResponseMessage() + " for " + url);
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("dorlevo.ibn.elqayem.jannah.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" is checked as
            // "audio/mpeg", so the list must hold lower-case types without parameters.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, "Unacceptable content type " + contentType + " for " + url);
                return;
            }

            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            final long bytesTotal = connection.getContentLength();
            long bytesDownloaded = 0;
            tempFile.getParentFile().mkdirs();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(tempFile);
            try {
                final byte[] buffer = new byte[16384];
                int count;
                // Cancellation is checked before every read, so a cancel stops the download within
                // one 16 KB buffer.
                while (!isCancelled(intent, url) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesDownloaded += count;
                    final Intent progress = result("PROGRESS", intent);
                    progress.putExtra("dorlevo.ibn.elqayem.jannah.extra.PROGRESS_BYTES", bytesDownloaded);
                    progress.putExtra("dorlevo.ibn.elqayem.jannah.extra.TOTAL_BYTES", bytesTotal);
                    send(progress);
                }
            } finally {
                out.close();
                in.close();
            }

            // Checked again because the loop can end through a cancel rather than at end of
            // stream; a cancelled download's partial temp file is removed.
            if (isCancelled(intent, url)) {
                tempFile.delete();
                send(result("CANCELLED", intent));
            } else if (tempFile.renameTo(new File(toPath))) {
                send(result("DOWNLOADED", intent));
            } else {
                tempFile.delete();
                sendError(intent, "Unable to move the download to " + toPath);
            }
        } catch (IOException e) {
            tempFile.delete();
            sendError(intent, "Download of " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A CANCEL without a time cancels every earlier request for its URL.
     */
    private static long getTime(Intent intent) {
        // With Long.MAX_VALUE, isCancelled's "timestamp <= cancelTime" holds for every request of
        // the URL.
        return intent.getLongExtra("dorlevo.ibn.elqayem.jannah.extra.TIMESTAMP", Long.MAX_VALUE);
    }

    private boolean isCancelled(Intent request, String url) {
        final Long cancelTime = cancels.get(url);
        // A request without TIMESTAMP counts as 0 and so is cancelled by any CANCEL. For example,
        // with a CANCEL at 150, a request stamped 100 is cancelled and one stamped 200 is not.
        return cancelTime != null && request.getLongExtra("dorlevo.ibn.elqayem.jannah.extra.TIMESTAMP", 0) <= cancelTime;
    }

    /**
     * A broadcast of the given name carrying the request's extras.
     */
    private static Intent result(String name, Intent request) {
        final Intent intent = new Intent("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match a broadcast to its request through
        // FROM_URI and TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        final Intent intent = result("ERROR", request);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }
}
