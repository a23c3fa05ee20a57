/*
 * Runs AudioCacheService downloads against a local HTTP server and checks the statuses,
 * broadcasts, files on disk, autoplay and foreground state, driving the service through Host. The
 * constructor starts the server on a loopback port that the system picks. Every path gets AUDIO
 * back: ".html" is served with an HTML content type, ".fail" with status 500, and ".slow" pauses
 * after its first copy until the test counts down released. The two latches are the only link
 * between the server thread and a test. requested tells the test that the first part is out, and
 * released lets the handler finish.
 */
package dorlevo.ibn.elqayem.jannah;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix shared with AudioCacheServiceTest, put in front of every action and extra name used
     * here.
     */
    static final String P = AudioCacheServiceTest.P;
    /**
     * The body served for every path; downloaded files are compared with it byte for byte.
     */
    static final byte[] AUDIO = {82, 73, 70, 70, 0, 1, 2, 3};

    /**
     * Each test instance gets a new Host, so receivers from an earlier test are gone.
     */
    private final Host host = new Host();
    /**
     * Counted down by a ".slow" handler once its first copy has been flushed; with a count of one,
     * only the first slow request signals.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * A ".slow" handler waits on this before writing its second copy; the ten second bound ends
     * the wait even if the test never releases it.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;

    /** Serves AUDIO as audio; ".html" as a page, ".fail" as a server error, ".slow" in two parts. */
    public FileDownloaderTest() throws IOException {
        // Port 0 lets the system choose a free port, so url() reads the actual port back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.endsWith(".slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // A length of 0 asks for chunked encoding, which lets ".slow" send two copies (16
            // bytes) without announcing a length; other paths declare exactly 8 bytes. Even the
            // 500 carries the audio body.
            exchange.sendResponseHeaders(path.endsWith(".fail") ? 500 : 200, slow ? 0 : AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO);
            if (slow) {
                // Flushing sends the first part to the client before blocking, so the download is
                // really under way when requested fires.
                out.flush();
                requested.countDown();
                try {
                    released.await(10, SECONDS);
                } catch (InterruptedException ignored) {
                }
                out.write(AUDIO);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * The name becomes the whole path after the single slash, on the address and port the server
     * is actually bound to.
     */
    String url(String name) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Yields one entry per intent, in arrival order and null where the extra is missing, so the
     * list lines up with the broadcasts.
     */
    static List<String> extras(List<Intent> intents, String name) {
        List<String> values = new ArrayList<>();
        for (Intent intent : intents) {
            values.add(intent.getStringExtra(P + "extra." + name));
        }
        return values;
    }

    @Test
    public void downloadFillsTheCacheShowingItsProgress() throws IOException {
        List<Intent> changes = host.listen(P + "AudioCache.broadcast.STATUS_CHANGE");
        // Collects three actions in one list; the indexes read later depend on their arrival
        // order.
        List<Intent> results = host.listen(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        List<String> progress = new ArrayList<>();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        AudioCacheService service = host.bindCache();
        IntentFilter progressFilter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // IntentFilter matches only if every category of an intent is listed in the filter, so the
        // default category is added as Host.listen does.
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The service's receiver came first, so the notification shows this progress.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification as it stands at the moment the progress broadcast
                // arrives.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.getChannelId() + " " + NotificationCompat.getExtras(shown).getString(NotificationCompat.EXTRA_TEXT));
            }
        }, progressFilter);
        service.setCurrentFile("downloads");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String url = url("track.wav");

        // host.start settles, so the download, its broadcasts and the autoplay have all happened
        // before the assertions.
        host.start(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        String path = service.getFilePath(url);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras(changes, "STATUS"));
        // An 8-byte body yields exactly one progress broadcast, shown on channel audio_cache with
        // the cached file's name as its text.
        assertEquals(List.of("audio_cache " + new File(path).getName()), progress);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // results[0] is the DOWNLOADED broadcast carrying TO_PATH, and results[1] is the SAVED
        // broadcast carrying the cache file name set above.
        assertEquals(List.of(path, "downloads"), List.of(results.get(0).getStringExtra(P + "extra.TO_PATH"), results.get(1).getStringExtra(P + "extra.FILENAME")));
        // The first broadcast the app recorded is the autoplay PendingIntent's "play".
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a cached URL still returns true, and it answers with ALREADY_IN_CACHE
        // at index 2.
        assertTrue(service.downloadFile(url));
        host.settle();
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", results.get(2).getAction());

        // A call that queues no download leaves the next download's end to stop the foreground.
        assertTrue(service.downloadFile(url("other.wav")));
        host.settle();
        assertTrue(shadowOf(service).isForegroundStopped());
        // Index 4 is the SAVED broadcast that follows other.wav's download.
        assertEquals(P + "AudioCache.broadcast.SAVED", results.get(4).getAction());
    }

    @Test
    public void aPageOrAServerErrorEndsInError() {
        List<Intent> errors = host.listen(P + "AudioCache.broadcast.ERROR");
        AudioCacheService service = host.bindCache();
        assertTrue(service.downloadFile(url("page.html")));
        // ".html" returns status 200 with an HTML type, and ".fail" returns an audio type with
        // status 500, so each path trips a different check.
        assertTrue(service.downloadFile(url("track.fail")));
        host.settle();

        for (String name : new String[] {"page.html", "track.fail"}) {
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(url(name)).status);
            assertFalse(new File(service.getFilePath(url(name))).exists());
            // Neither the final file nor the temporary file may remain after an error.
            assertFalse(new File(service.getTempPath(url(name))).exists());
        }
        List<String> messages = extras(errors, "ERROR_MESSAGE");
        // The message doubles as the assertion text, so a failure shows what the service reported.
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("500"));
    }

    @Test
    public void cancelStopsARunningOrQueuedDownloadLeavingNoFile() throws Exception {
        AudioCacheService service = host.bindCache();
        String running = url("running.slow");
        String queued = url("queued.slow");
        service.downloadFile(running);
        // Hands the start to the service without settling, so the transfer runs while the test
        // continues.
        host.deliver();
        // Once this returns, running is blocked partway through its body.
        assertTrue(requested.await(10, SECONDS));
        service.downloadFile(queued);
        // queued is cancelled before it can start, and running is cancelled mid-transfer.
        service.cancelDownload(queued);
        service.cancelDownload(running);
        host.deliver();
        // Releases the blocked handler so the transfer can end before settling.
        released.countDown();
        host.settle();

        for (String url : new String[] {running, queued}) {
            assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getCacheItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(new File(service.getTempPath(url)).exists());
        }
    }

    @Test
    public void aDownloadForAFormerCacheFileIsRecordedThere() throws IOException {
        AudioCacheService service = host.bindCache();
        service.setCurrentFile("former");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String url = url("track.wav");
        // Starts the download under "former", then switches the current file to "latter" before
        // settling.
        service.download(url, false, true, autoplay);
        String path = service.getFilePath(url);
        service.setCurrentFile("latter");
        host.settle();

        // The finished download is recorded in the map saved under "former", not in the current
        // one.
        assertFalse(service.isDownloaded(url));
        AudioCacheMap former = AudioCacheLoader.load(host.app, "former");
        assertTrue(former.isDownloaded(url));
        assertEquals(path, former.getFilePath(url));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // One that fails after the switch ends too.
        service.downloadFile(url("track.fail"));
        // A download that fails across a switch of cache file also stops the foreground.
        service.setCurrentFile("former");
        host.settle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
