package dorlevo.ibn.elqayem.jannah;

import java.io.File;

/**
 * Looks a track's URL up in the audio cache and reports its downloaded file, or why there is
 * none: -1 when the track isn't downloaded, -3 when its file is gone.
 */
public class TrackInfoLookup {

    public interface ResultListener {
        void onMessage(String message, int code);

        void onResult(TrackInfo trackInfo);
    }

    private final AudioCacheService cacheService;
    private final ResultListener listener;

    /**
     * A null service (not bound yet) knows no track.
     */
    public TrackInfoLookup(AudioCacheService cacheService, ResultListener listener) {
        this.cacheService = cacheService;
        this.listener = listener;
    }

    public void lookup(String url) {
        final CacheItem item = cacheService != null ? cacheService.getCacheItem(url) : CacheItem.empty();
        if (!item.downloaded) {
            listener.onMessage("Track not downloaded: " + url, -1);
            return;
        }
        final File file = new File(item.path);
        if (!file.exists()) {
            listener.onMessage("Track file is gone: " + item.path, -3);
            return;
        }
        listener.onResult(new TrackInfo(file));
    }
}
