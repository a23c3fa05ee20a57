package dorlevo.ibn.elqayem.jannah;

/**
 * One URL known to the audio cache: where its file is, how big it is, and how far its download
 * has got.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String url;
    public String path;
    public int size;
    public CacheItemStatus status;
    public boolean downloaded;

    public CacheItem(String url, String path, int size, CacheItemStatus status, boolean downloaded) {
        this.url = url;
        this.path = path;
        this.size = size;
        this.status = status;
        this.downloaded = downloaded;
    }

    /**
     * The answer for a URL the cache doesn't know: no URL, no file, READY and not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem("", "", 0, CacheItemStatus.READY, false);
    }
}
