/*
 * Runs each job of Audioplayer_1579545076_0cfaad0d2b_PlaylistManager and
 * Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager through Host. Every test loops over
 * MANAGERS, so both must give the same answers. A receiver registered in setUp records all manager
 * broadcasts into heard. run clears that record, starts the intent, settles, and returns the
 * broadcasts together with the manager's status as one string to compare. save writes a playlist
 * and then rewrites its leading timestamp to age the file. holdExpansion holds the AssetManager's
 * monitor to keep a worker stuck mid-expansion.
 */
package dorlevo.ibn.elqayem.jannah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of both playlist managers, started as Android starts them, and the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers share this fixed extra prefix; only their action and broadcast prefixes
     * differ.
     */
    private static final String EXTRA = "dorlevo.ibn.elqayem.jannah.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the maximum age and to age files.
     */
    private static final long DAY = 86400000L;
    /** Framework string arrays as the files, titles, descriptions and track types, and the tracks they make. */
    private static final int[] ARRAYS = {android.R.array.emailAddressTypes, android.R.array.phoneTypes,
            android.R.array.organizationTypes, android.R.array.postalAddressTypes};
    /**
     * Each entry reads title|path|description|trackType, as tracks() prints it; the fourth entry
     * has an empty description.
     */
    private static final String TRACKS = "[Home|Home|Work|Home, Mobile|Work|Other|Work, Work|Other|Custom|Other, Work Fax|Custom||Custom]";

    /** One manager: its class, action prefix and static methods; busy lists its is… helpers. */
    private record Manager(Class<? extends Service> cls, String prefix, BiFunction<Context, String, Intent> load,
            Function<ContextWrapper, PlaylistStatus> status, Function<ContextWrapper, List<Boolean>> busy,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
    }

    /**
     * The two managers name their status and busy helpers differently; each is mapped onto the
     * same shape, with busy in the order loading, expanding, saving.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.class,
            Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.getActionPrefix(),
            Audioplayer_1579545076_0cfaad0d2b_PlaylistManager::createLoadIntent,
            Audioplayer_1579545076_0cfaad0d2b_PlaylistManager::getStatus,
            c -> List.of(Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.isLoadingOrExpanding(c),
                Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.isExpanding(c),
                Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.isSavingOrExpanding(c)),
            Audioplayer_1579545076_0cfaad0d2b_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1579545076_0cfaad0d2b_PlaylistManager::setCurrentPlaylist),
        new Manager(Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager.class,
            Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager.getActionPrefix(),
            Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager::createLoadIntent,
            Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager::readStatus,
            c -> List.of(Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager.isLoading(c),
                Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager.isExpanding(c),
                Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager.isSaving(c)),
            Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager::getLastPlaylist,
            Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager::setLastPlaylist)};

    private Host host;
    /** The managers' broadcasts: action, then status and playlist id when present. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // A new Host resets LocalBroadcastManager, so only the receiver below hears this test's
        // broadcasts.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            // Every manager starts without a current playlist, because setCurrentPlaylist and
            // setLastPlaylist set state that lasts from one test to the next.
            m.setCurrent().accept(null);
            // One filter takes the five broadcast actions under both prefixes.
            for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
                filter.addAction(m.prefix() + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Builds "action status id" and drops absent extras; a load of p1 with no status
                // extra becomes "…PLAYLIST_LOADED p1".
                heard.add((intent.getAction() + " " + intent.getStringExtra(EXTRA + "STATUS") + " "
                        + intent.getStringExtra(EXTRA + "PLAYLIST_ID")).replace(" null", ""));
            }
        }, filter);
    }

    @Test
    public void loadReadsAFreshFileAndReportsMissingStaleAndUnnamedOnes() throws Exception {
        for (Manager m : MANAGERS) {
            // An age of 0 makes the timestamp the current time, so a one-day limit accepts it.
            save("list", playlist("p1"), 0);
            assertEquals("[PLAYLIST_LOADED p1] FRESH", run(m, intent(m, "LOAD", "FILENAME", "list", "MAX_AGE_MILLISECS", DAY)));
            Playlist loaded = m.current().get();
            assertEquals(describe(playlist("p1")), describe(loaded));
            assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND] NOT_FOUND", run(m, intent(m, "LOAD", "FILENAME", "missing")));
            // A timestamp two days old is over the one-day limit, so the load ends as STALE.
            save("old", loaded, 2 * DAY);
            assertEquals("[PLAYLIST_NOT_LOADED STALE] STALE", run(m, intent(m, "LOAD", "FILENAME", "old", "MAX_AGE_MILLISECS", DAY)));
            // An empty file name is an error, not NOT_FOUND.
            assertEquals("[ERROR ERROR_LOADING] ERROR_LOADING", run(m, intent(m, "LOAD", "FILENAME", "")));
            // None of the failed loads replace the current playlist; it is still the same object.
            assertSame(loaded, m.current().get());
        }
    }

    @Test
    public void expandGivesTheCurrentPlaylistTheArraysTracksThenSaves() throws Exception {
        for (Manager m : MANAGERS) {
            // Expanding without a current playlist fails.
            assertEquals("[ERROR ERROR_EXPANDING] ERROR_EXPANDING", run(m, expand(m, "expanded")));
            Playlist current = playlist("p1");
            // The tracks are emptied, so the expected result is describe(current) with its "[]"
            // replaced by TRACKS.
            current.tracks.clear();
            m.setCurrent().accept(current);
            // The expansion is broadcast first and the save second, and the status ends as SAVED.
            assertEquals("[PLAYLIST_EXPANDED p1, PLAYLIST_SAVED] SAVED", run(m, expand(m, "expanded")));
            assertEquals(describe(current).replace("[]", TRACKS), describe(m.current().get()));
            assertEquals(describe(current).replace("[]", TRACKS), describe(read("expanded")));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsOneAndAName() throws Exception {
        for (Manager m : MANAGERS) {
            m.setCurrent().accept(playlist("p1"));
            assertEquals("[PLAYLIST_SAVED] SAVED", run(m, intent(m, "SAVE", "FILENAME", "saved")));
            assertEquals(describe(playlist("p1")), describe(read("saved")));
            // A SAVE without FILENAME fails even though a playlist is set.
            assertEquals("[ERROR ERROR_SAVING] ERROR_SAVING", run(m, intent(m, "SAVE")));
            m.setCurrent().accept(null);
            assertEquals("[ERROR ERROR_SAVING] ERROR_SAVING", run(m, intent(m, "SAVE", "FILENAME", "saved")));
        }
    }

    @Test
    public void cancelReachesTheExpansionInHandAndTheQueuedLoadOrExpansion() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist current = new Playlist("p1", "Title");
            m.setCurrent().accept(current);
            save("list", playlist("p2"), 0);
            // The load and the cancel arrive while the expansion is held; both the running
            // expansion and the queued load report cancellation.
            assertEquals("[ERROR CANCELLED_EXPANDING p1, ERROR CANCELLED_LOADING] CANCELLED_LOADING",
                    holdExpansion(m, () -> { }, intent(m, "LOAD", "FILENAME", "list"), intent(m, "CANCEL")));
            // The cancelled load of p2 never replaced the current playlist.
            assertSame(current, m.current().get());

            // This CANCEL is delivered in the same settle as the EXPAND, just before it, and the
            // expansion still ends as CANCELLED_EXPANDING.
            host.app.startService(intent(m, "CANCEL"));
            assertEquals("[ERROR CANCELLED_EXPANDING p1] CANCELLED_EXPANDING", run(m, expand(m, "expanded")));
        }
    }

    @Test
    public void statusIsReadableFromAnyComponent() throws Exception {
        for (Manager m : MANAGERS) {
            m.setCurrent().accept(new Playlist("p1", "Title"));
            assertEquals("UNKNOWN [false, false, false]", state(m));
            // While held mid-expansion, the status is EXPANDING and all three busy helpers of
            // either manager return true.
            holdExpansion(m, () -> assertEquals("EXPANDING [true, true, true]", state(m)));
            assertEquals("SAVED [false, false, false]", state(m));
        }
    }

    @Test
    public void maxAgeZeroAcceptsAnyAgeAndAFutureTimestampIsStale() throws Exception {
        for (Manager m : MANAGERS) {
            save("old", playlist("p1"), 365 * DAY);
            // m.load() builds the intent with createLoadIntent, which is given no age here, and a
            // file a year old still loads as FRESH.
            assertEquals("[PLAYLIST_LOADED p1] FRESH", run(m, m.load().apply(host.app, "old")));
            // A negative age puts the timestamp one minute in the future, and that counts as
            // stale.
            save("future", playlist("p2"), -60000L);
            assertEquals("[PLAYLIST_NOT_LOADED STALE] STALE", run(m, intent(m, "LOAD", "FILENAME", "future")));
        }
    }

    @Test
    public void playlistRoundTripsThroughItsFile() throws Exception {
        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(playlist("p1"));
        writer.write(host.app, "trip");
        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.read(host.app, "trip");
        assertEquals(describe(playlist("p1")), describe(reader.toPlaylist(host.app)));
        // The timestamp set by write survives a read.
        assertEquals(writer.timestamp, reader.timestamp);
    }

    private static Playlist playlist(String id) {
        // The title holds a non-ASCII letter, so the file's text encoding is checked both ways.
        Playlist playlist = new Playlist(id, "Titre é " + id);
        playlist.description = "Description";
        playlist.album = "Album";
        playlist.artist = "Artist";
        playlist.artwork = "art.png";
        playlist.genre = "Genre";
        playlist.tracks.add(new AudioItem("One", "http://example.org/1.mp3", "First", "audio"));
        playlist.tracks.add(new AudioItem("Two", "http://example.org/2.mp4", "Second", "video"));
        return playlist;
    }

    private static String tracks(Playlist p) {
        // Joins the four fields of each track with "|"; List.toString then gives "[a, b]", or "[]"
        // when there are no tracks.
        return p.tracks.stream().map(t -> String.join("|", t.title, t.path, t.description, t.trackType)).toList().toString();
    }

    private static String describe(Playlist p) {
        return String.join("|", p.id, p.title, p.description, p.album, p.artist, p.artwork, p.genre) + tracks(p);
    }

    /** Writes the playlist to the app's file, then sets the file's timestamp (its first long) age back. */
    private void save(String filename, Playlist playlist, long age) throws IOException {
        new Playlist.PlaylistFile(playlist).write(host.app, filename);
        // writeLong at position 0 overwrites the first eight bytes. An age of 2 * DAY makes them
        // the time two days ago, and a negative age a time in the future.
        try (RandomAccessFile file = new RandomAccessFile(host.app.getFileStreamPath(filename), "rw")) {
            file.writeLong(System.currentTimeMillis() - age);
        }
    }

    private Playlist read(String filename) throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, filename);
        return file.toPlaylist(host.app);
    }

    /** The manager's action with extras as name, value pairs; boxed values are read back as their own types. */
    private Intent intent(Manager m, String action, Object... extras) {
        Intent intent = new Intent(m.prefix() + "action." + action).setClass(host.app, m.cls());
        // Reads name, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and DAY
        // goes in boxed as a Long through the Serializable overload.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], (Serializable) extras[i + 1]);
        }
        return intent;
    }

    /** EXPAND with the four arrays, saving after: the screen's manager's factory, to either manager's action. */
    private Intent expand(Manager m, String filename) {
        // The factory of the first manager builds the extras for both managers; action and class
        // are then overwritten for m.
        return Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.createExpandIntent(host.app, filename,
                ARRAYS[0], ARRAYS[1], ARRAYS[2], ARRAYS[3]).setAction(m.prefix() + "action.EXPAND").setClass(host.app, m.cls());
    }

    /** Starts the intent and settles; gives the broadcasts heard and the status. */
    private String run(Manager m, Intent intent) {
        // Cleared so that only this intent's broadcasts count.
        heard.clear();
        host.start(intent);
        return heard(m);
    }

    private String heard(Manager m) {
        // Strips the prefix, giving strings such as "[PLAYLIST_SAVED] SAVED".
        return heard.toString().replace(m.prefix() + "broadcast.", "") + " " + m.status().apply(host.app);
    }

    private String state(Manager m) {
        return m.status().apply(host.app) + " " + m.busy().apply(host.app);
    }

    /**
     * Holds the manager's worker in an expansion, at a getStringArray waiting for the AssetManager's
     * lock; meanwhile delivers the others and runs check. Then settles; gives what run gives.
     */
    private String holdExpansion(Manager m, Runnable check, Intent... others) throws Exception {
        heard.clear();
        // host.service creates the service if needed; its IntentService looper's thread is the
        // worker to watch.
        Thread worker = ((Looper) ReflectionHelpers.getField(host.service(m.cls()), "mServiceLooper")).getThread();
        // While the test holds this monitor, the worker's getStringArray inside the expansion
        // cannot proceed.
        synchronized (host.app.getAssets()) {
            host.app.startService(expand(m, "expanded"));
            host.deliver();
            // Polls every millisecond, giving up after 10000 tries, until the worker is blocked
            // with getStringArray on its stack.
            for (int i = 0; worker.getState() != Thread.State.BLOCKED
                    || !List.of(worker.getStackTrace()).toString().contains("getStringArray"); i++) {
                assertTrue("not held", i < 10000);
                Thread.sleep(1);
            }
            // These intents are started and delivered while the worker is stuck, so they queue
            // behind the expansion.
            for (Intent intent : others) {
                host.app.startService(intent);
            }
            host.deliver();
            check.run();
        }
        // The monitor is released first, so settling lets the expansion and then the queued
        // intents run.
        host.settle();
        return heard(m);
    }
}
