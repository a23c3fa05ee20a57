/*
 * Drives the activity Audioplayer_1579545076_0cfaad0d2b under Robolectric with Host. It checks the
 * track list built from the playlist resources, a download started by tapping a row, the info
 * shown on a long press, and a grid with more columns in landscape. start() clears the static
 * playlist and cache, then builds a new Host and activity, so calling it twice in one test behaves
 * like a restart. serve() answers on the fixed port 8631 with files from the stubs directory, and
 * stopServer closes the server after each test.
 */
package dorlevo.ibn.elqayem.jannah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private Host host;
    private Audioplayer_1579545076_0cfaad0d2b activity;
    private HttpServer server;

    /** Starts the app as a new process would, and returns the track list. */
    private RecyclerView start() {
        // These statics outlive an activity, so they are cleared to start as a new process would.
        Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache(Audioplayer_1579545076_0cfaad0d2b.CACHE_FILE, null);
        host = new Host();
        activity = Robolectric.buildActivity(Audioplayer_1579545076_0cfaad0d2b.class).setup().get();
        // Lets the playlist jobs and their broadcasts finish before the list is read.
        host.settle();
        return activity.findViewById(R.id.tracks);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Covers only the rows that are laid out as children, each of them a TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Serves the stubs' WAV files on the arrays' port, as the audio host does. */
    private void serve() throws Exception {
        // Because the port is fixed, create throws if another process already holds it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8631), 0);
        server.createContext("/audio/", exchange -> {
            // A request for "/audio/track1.wav" reads "stubs/audio/track1.wav", relative to the
            // working directory.
            byte[] body = Files.readAllBytes(Paths.get("stubs" + exchange.getRequestURI().getPath()));
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Track indexes count from 0 into the R.array.track_urls resource.
     */
    private String url(int track) {
        return activity.getResources().getStringArray(R.array.track_urls)[track];
    }

    private CacheItem cached(int track) {
        // Reads from the live service instance that Host holds, without binding.
        return host.service(AudioCacheService.class).getCacheItem(url(track));
    }

    @Test
    public void startListsThePlaylistsTracks() {
        List<String> expected = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_titles));
        assertEquals(expected, titles(start()));
        // The first start writes PLAYLIST_FILE.
        assertTrue(activity.getFileStreamPath(Audioplayer_1579545076_0cfaad0d2b.PLAYLIST_FILE).exists());

        // The second start reads that file back, and the status reports it as FRESH.
        assertEquals(expected, titles(start()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.getStatus(activity));
    }

    @Test
    public void tapDownloadsTheTrack() throws Exception {
        serve();
        // Tapping row 0 starts its download, and settle waits for it to end.
        start().getChildAt(0).performClick();
        host.settle();

        assertTrue(cached(0).downloaded);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/audio/track1.wav")), Files.readAllBytes(new File(cached(0).path).toPath()));
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        serve();
        RecyclerView list = start();
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        host.settle();
        // Metadata is attached only after settling, since cached(i).path is known once the
        // download has run.
        ShadowMediaMetadataRetriever.addMetadata(cached(0).path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(cached(0).path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(cached(0).path, MediaMetadataRetriever.METADATA_KEY_GENRE, "A genre");
        // Track 2's file makes the retriever throw, so all its metadata fields are expected empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached(1).path), new IllegalArgumentException());

        list.getChildAt(0).performLongClick();
        host.settle();
        // The empty fifth value is expected for both tracks.
        assertEquals(activity.getString(R.string.track_info_text, "Track 1", "An artist", "An album", "A genre", "", url(0)), info());

        list.getChildAt(1).performLongClick();
        host.settle();
        assertEquals(activity.getString(R.string.track_info_text, "Track 2", "", "", "", "", url(1)), info());

        // Row 2 was never tapped, and its long press ends in the unable_to_get_track_info toast
        // instead of a dialog.
        list.getChildAt(2).performLongClick();
        host.settle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** The text of the info dialog on screen. */
    private static String info() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest dialog has already been dismissed.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void landscapeGetsMoreColumnsAndKeepsThemOnAnotherAttach() {
        int portrait = ((GridLayoutManager) start().getLayoutManager()).getSpanCount();
        // The qualifiers apply to the next activity built, which is why start() runs again.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        RecyclerView list = start();
        int landscape = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        assertTrue(portrait + " columns in portrait, " + landscape + " in landscape", landscape > portrait);

        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and reattaching the same RecyclerView must leave its span count unchanged.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(landscape, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
