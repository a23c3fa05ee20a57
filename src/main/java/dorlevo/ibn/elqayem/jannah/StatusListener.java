package dorlevo.ibn.elqayem.jannah;

/**
 * Told of every status change of a cached URL; fileName is the URL.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheItemStatus status);
}
