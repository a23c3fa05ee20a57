/*
 * Declares what a bound client can ask of the download cache: whether a URL is downloaded or
 * cached, setters for its entry's size, status and downloaded flag, and requests to download,
 * delete or cancel.
 */
package dorlevo.ibn.elqayem.jannah;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may ask of the download cache.
 */
public interface AudioCacheApi {

    String getCacheDirectory();

    boolean isDownloaded(String url);

    boolean isCached(String url);

    /**
     * The player screen calls this with its cache file name once the service connects.
     */
    void setCurrentFile(String filename);

    void requestMerge(String filename);

    void setItemSize(String url, int size);

    void setItemStatus(String url, CacheItem.CacheItemStatus status);

    void setItemFlag(String url, boolean downloaded);

    void setItemSizeAndStatus(String url, int size, CacheItem.CacheItemStatus status);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String url);

    boolean deleteFile(String url);

    void cancelDownload(String url);
}
