/*
 * Tests AudioCacheService through a bound instance and AudioCacheMap directly. They check which
 * setters broadcast STATUS_CHANGE, how DELETE reports success and failure, and when the least
 * recently used entry is evicted with its file. They also cover what an unknown URL answers and
 * how mergeFrom combines two maps. Cache maps are built in the test, registered with putCache and
 * made active with setCurrentFile.
 */
package dorlevo.ibn.elqayem.jannah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "dorlevo.ibn.elqayem.jannah.";
    static final CacheItem.CacheItemStatus QUEUED = CacheItem.CacheItemStatus.QUEUED;

    private final Host host = new Host();

    /** A file standing in the cache directory for the URL, registered in the active map. */
    static File cachedFile(AudioCacheMap map, String url) throws IOException {
        // The file is created at the path the map itself would choose for the URL, then registered
        // as that URL's downloaded file.
        File file = new File(map.createFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        map.setFilePath(url, file.getPath());
        map.setDownloaded(url, true);
        return file;
    }

    @Test
    public void boundQueriesAndSettersAnnounceStatusChanges() {
        List<Intent> changes = host.listen(P + "AudioCache.broadcast.STATUS_CHANGE");
        AudioCacheService service = host.bindCache();
        String url = "http://localhost/a.mp3";
        assertFalse(service.isCached(url));

        service.setItemSizeAndStatus(url, 10, QUEUED);
        service.setItemFlag(url, true);
        service.setItemSize(url, 12);
        service.setItemStatus(url, CacheItem.CacheItemStatus.ERROR);
        host.settle();

        assertTrue(service.isCached(url));
        assertTrue(service.isDownloaded(url));
        CacheItem item = service.getCacheItem(url);
        assertEquals(12, item.size);
        assertEquals(CacheItem.CacheItemStatus.ERROR, item.status);
        // Of the four setter calls, only the two that change the status broadcast: the QUEUED one
        // first and the ERROR one second.
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals(url, changes.get(1).getStringExtra(P + "extra.FILE"));
        assertTrue(service.getCacheDirectory().length() > 0);
        // No file path was ever set for the URL, so both paths come back empty.
        assertEquals("", service.getFilePath(url));
        assertEquals("", service.getTempPath(url));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
        List<Intent> results = host.listen(P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR");
        AudioCacheService service = host.bindCache();
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        File file = cachedFile(map, "http://localhost/a.mp3");
        File stuck = cachedFile(map, "http://localhost/b.mp3");
        stuck.delete();
        // Making b's path a directory with something inside it makes its file deletion fail, which
        // produces the ERROR broadcast.
        new File(stuck, "inside").mkdirs();
        AudioCacheService.putCache("delete", map);
        service.setCurrentFile("delete");

        host.start(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", "http://localhost/a.mp3"));
        // deleteFile answers true for a downloaded URL even though this deletion fails later, and
        // false for a URL the cache does not know.
        assertTrue(service.deleteFile("http://localhost/b.mp3"));
        assertFalse(service.deleteFile("http://localhost/unknown.mp3"));
        host.settle();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded("http://localhost/a.mp3"));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem("http://localhost/a.mp3").status);
        assertEquals("http://localhost/a.mp3", results.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), results.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                results.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isDownloaded("http://localhost/b.mp3"));
    }

    @Test
    public void theUrlPastTheBoundEvictsTheLeastRecentlyUsedWithItsFile() throws IOException {
        List<Intent> deleted = host.listen(P + "AudioCache.broadcast.DELETED");
        AudioCacheService service = host.bindCache();
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        File oldest = cachedFile(map, "http://localhost/0.mp3");
        File evicted = cachedFile(map, "http://localhost/1.mp3");
        AudioCacheService.putCache("bound", map);
        service.setCurrentFile("bound");
        // Entries 0 and 1 plus 2 to 1023 make 1024 entries without an eviction, so the test relies
        // on the bound being 1024.
        for (int i = 2; i < 1024; i++) {
            service.setItemStatus("http://localhost/" + i + ".mp3", QUEUED);
        }
        // Reading entry 0 makes it recently used, leaving entry 1 as the least recently used.
        service.getCacheItem("http://localhost/0.mp3");
        host.settle();
        assertTrue(deleted.isEmpty());

        // The 1025th entry pushes the map past its bound and evicts entry 1, deleting its file and
        // broadcasting DELETED for it.
        service.setItemStatus("http://localhost/1024.mp3", QUEUED);
        host.settle();

        assertFalse(evicted.exists());
        assertTrue(oldest.exists());
        assertFalse(service.isCached("http://localhost/1.mp3"));
        assertEquals(1, deleted.size());
        assertEquals("http://localhost/1.mp3", deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void mapRules() {
        List<String> statuses = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.statusListener = (url, status) -> statuses.add(url + " " + status);
        map.setSize("a", 1);
        map.setStatus("a", QUEUED);
        map.setSizeAndStatus("b", 2, CacheItem.CacheItemStatus.DOWNLOADING);
        map.setDownloaded("b", true);
        // setSize and setDownloaded do not notify the listener; setStatus and setSizeAndStatus do.
        assertEquals(List.of("a QUEUED", "b DOWNLOADING"), statuses);

        // The empty item answers for an unknown URL.
        CacheItem empty = map.getItemByUrl("c");
        assertEquals("", empty.path);
        assertEquals(CacheItem.CacheItemStatus.READY, map.getStatus("c"));
        assertFalse(map.isDownloaded("c") || map.isCached("c"));

        // Other's entries join, replacing the same URL's; the bound drops the least recently used.
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setSizeAndStatus("b", 5, QUEUED);
        other.setFilePath("c", "/x/c.mp3");
        // Before the merge the map holds a and b; merging b and c with a bound of 2 replaces b and
        // adds c, so a is dropped.
        map.mergeFrom(other);
        assertFalse(map.isCached("a"));
        assertEquals(5, map.getItemByUrl("b").size);
        assertFalse(map.isDownloaded("b"));
        assertEquals("/x/c.mp3", map.getFilePath("c"));
        // The temp path is the file path with ".part" appended.
        assertEquals("/x/c.mp3.part", map.getTempPath("c"));
    }
}
