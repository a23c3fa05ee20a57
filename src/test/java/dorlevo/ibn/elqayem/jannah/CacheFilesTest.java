/*
 * Tests how AudioCacheService saves, loads, switches and merges its cache files, judged by the
 * SAVED, LOADED and ERROR broadcasts it sends. The listener is registered in a field initializer
 * before the service is bound, so no broadcast is missed. outcomes turns the broadcasts into short
 * strings and clears them, so each assertion sees only what followed the previous one. Files are
 * prepared with AudioCacheSaver and checked with AudioCacheLoader.
 */
package dorlevo.ibn.elqayem.jannah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    static final String P = AudioCacheServiceTest.P;
    static final CacheItem.CacheItemStatus QUEUED = CacheItem.CacheItemStatus.QUEUED;

    private final Host host = new Host();
    private final List<Intent> results = host.listen(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR");
    private final AudioCacheService service = host.bindCache();

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    private void writeCacheFile(String filename, String url) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        map.setStatus(url, QUEUED);
        // The file holds a single queued URL, so a later isCached check shows whether this file
        // was loaded.
        AudioCacheSaver.save(host.app, filename, map);
    }

    /** What happened, as "SAVED name", "LOADED name" or "ERROR". */
    private List<String> outcomes() {
        List<String> outcomes = new ArrayList<>();
        for (Intent intent : results) {
            String action = intent.getAction().substring((P + "AudioCache.broadcast.").length());
            outcomes.add(action.equals("ERROR") ? action : action + " " + intent.getStringExtra(P + "extra.FILENAME"));
        }
        results.clear();
        return outcomes;
    }

    @Test
    public void saveWritesTheCacheUnlessUnchangedWhenAskedSo() throws IOException {
        service.setItemStatus("http://localhost/a.mp3", QUEUED);
        host.start(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved"));
        assertEquals(List.of("SAVED saved"), outcomes());
        assertTrue(AudioCacheLoader.load(host.app, "saved").isCached("http://localhost/a.mp3"));

        // Nothing changed since the save just before, so ONLY_IF_CHANGED produces no broadcast at
        // all.
        host.start(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertEquals(List.of(), outcomes());
    }

    @Test
    public void choosingTheCacheFileKeepsTheOldAndLoadsTheNew() throws IOException {
        writeCacheFile("second", "http://localhost/stored.mp3");
        service.setItemStatus("http://localhost/gathered.mp3", QUEUED);
        service.setCurrentFile("first");
        host.settle();
        // "first" does not exist yet, so loading it fails, but the entries gathered so far stay in
        // the active cache.
        assertEquals(List.of("ERROR"), outcomes());
        assertTrue(service.isCached("http://localhost/gathered.mp3"));

        service.setItemStatus("http://localhost/first.mp3", QUEUED);
        // Switching saves the active cache under the old name "first" and loads "second" in its
        // place, which drops first.mp3 from the active cache.
        service.setCurrentFile("second");
        host.settle();
        // The saver and the loader work on threads of their own, in either order.
        assertEquals(Set.of("SAVED first", "LOADED second"), new HashSet<>(outcomes()));
        assertTrue(service.isCached("http://localhost/stored.mp3"));
        assertFalse(service.isCached("http://localhost/first.mp3"));
        AudioCacheMap first = AudioCacheLoader.load(host.app, "first");
        assertTrue(first.isCached("http://localhost/first.mp3") && first.isCached("http://localhost/gathered.mp3"));

        // Without FILENAME, LOAD_CACHE reloads the current file, "second".
        host.start(action("LOAD_CACHE"));
        assertEquals(List.of("LOADED second"), outcomes());
        service.setCurrentFile("first");
        assertTrue(service.isCached("http://localhost/first.mp3"));
    }

    @Test
    public void aMergedFileJoinsTheActiveCacheOnce() throws IOException {
        service.setCurrentFile("active");
        writeCacheFile("other", "http://localhost/merged.mp3");
        service.requestMerge("other");
        host.settle();
        assertTrue(outcomes().contains("LOADED other"));
        assertTrue(service.isCached("http://localhost/merged.mp3"));
        // A merged file is deleted once it has joined the active cache.
        assertFalse(host.app.getFileStreamPath("other").exists());

        writeCacheFile("other", "http://localhost/again.mp3");
        // A second request to merge the same name is ignored, even with a new file written under
        // it, and sends nothing.
        service.requestMerge("other");
        host.settle();
        assertFalse(service.isCached("http://localhost/again.mp3"));
        assertEquals(List.of(), outcomes());
    }

    @Test
    public void aMapRoundTripsThroughItsFileAndABrokenFileIsAnError() throws IOException {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setSizeAndStatus("a", 3, CacheItem.CacheItemStatus.DOWNLOADED);
        map.setFilePath("a", "/x/a.mp3");
        map.setDownloaded("a", true);
        map.setStatus("b", QUEUED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(bytes);
        // The map is read back with the same bound of 2, so adding c below must evict one entry.
        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(bytes.toByteArray()), 2);
        CacheItem a = read.getItemByUrl("a");
        assertEquals(List.of("a", "/x/a.mp3", 3, CacheItem.CacheItemStatus.DOWNLOADED, true), List.of(a.url, a.path, a.size, a.status, a.downloaded));
        assertEquals(QUEUED, read.getStatus("b"));
        // The order of use is kept: "a" is the least recently used and goes first.
        read.setStatus("c", QUEUED);
        assertFalse(read.isCached("a"));

        try (OutputStream out = host.app.openFileOutput("broken", 0)) {
            // Five bytes are too short to be a whole cache file, so loading it must fail with
            // ERROR.
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        host.start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "broken"));
        assertEquals(List.of("ERROR"), outcomes());
    }
}
