package dorlevo.ibn.elqayem.jannah;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The URLs known to one cache file, keyed by URL, least recently used first. Past maxSize entries
 * the least recently used one goes, and its file is deleted off the main thread. Every method may
 * be called from the services' worker threads as well as the main thread.
 */
public class AudioCacheMap {

    public interface OnEvictListener {
        void onEvict(String key, String path, boolean deleted);
    }

    /**
     * A map that keeps nothing.
     */
    public static final AudioCacheMap NO_OP = new AudioCacheMap(0, null);

    public volatile OnEvictListener onEvictListener;
    public volatile StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, OnEvictListener onEvictListener) {
        this.maxSize = maxSize;
        this.onEvictListener = onEvictListener;
        // Access order: every get and put makes the entry the most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.maxSize) {
                    evict(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Deletes the evicted entry's file, if it has one, and reports the result.
     */
    private void evict(final CacheItem item) {
        if (item.path != null && item.path.length() > 0 && new File(item.path).exists()) {
            new FileDeleteTask(new FileDeleteTask.OnDeleteListener() {
                @Override
                public void onDeleted(boolean deleted) {
                    final OnEvictListener listener = onEvictListener;
                    if (listener != null) {
                        listener.onEvict(item.url, item.path, deleted);
                    }
                }
            }).execute(item.path);
        }
    }

    /**
     * The entry for the URL, made READY and empty when the map doesn't know it yet.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url, "", 0, CacheItem.CacheItemStatus.READY, false);
            items.put(url, item);
        }
        return item;
    }

    private void notifyStatus(String url, CacheItem.CacheItemStatus status) {
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setStatus(String url, CacheItem.CacheItemStatus status) {
        if (url != null && url.length() > 0) {
            synchronized (this) {
                item(url).status = status;
            }
            notifyStatus(url, status);
        }
    }

    public synchronized void setSize(String url, int size) {
        if (url != null && url.length() > 0) {
            item(url).size = size;
        }
    }

    public void setSizeAndStatus(String url, int size, CacheItem.CacheItemStatus status) {
        if (url != null && url.length() > 0) {
            synchronized (this) {
                final CacheItem item = item(url);
                item.size = size;
                item.status = status;
            }
            notifyStatus(url, status);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        if (url != null && url.length() > 0) {
            item(url).downloaded = downloaded;
        }
    }

    public synchronized void setFilePath(String url, String path) {
        if (url != null && url.length() > 0) {
            item(url).path = path != null ? path : "";
        }
    }

    public CacheItem.CacheItemStatus getStatus(String url) {
        return getItemByUrl(url).status;
    }

    public String getFilePath(String url) {
        return getItemByUrl(url).path;
    }

    /**
     * The URL's entry, or CacheItem.empty() for a URL the map doesn't know.
     */
    public synchronized CacheItem getItemByUrl(String url) {
        final CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String url) {
        return url != null && items.containsKey(url);
    }

    public boolean isDownloaded(String url) {
        return getItemByUrl(url).downloaded;
    }

    /**
     * The app's folder on the external storage, which the app may write without a permission.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/dorlevo.ibn.elqayem.jannah/cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache directory for the URL's file: the URL's hash, then the last segment of
     * its path, so that files of the same name from other places don't meet.
     */
    public String createFilePath(String url) {
        String name = url;
        final int queryPos = name.indexOf('?');
        if (queryPos >= 0) {
            name = name.substring(0, queryPos);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + "-" + name).getAbsolutePath();
    }

    /**
     * Where FileDownloader writes the URL's file until it is complete.
     */
    public String getTempPath(String url) {
        final String path = getFilePath(url);
        return path.length() > 0 ? toTempPath(path) : "";
    }

    static String toTempPath(String path) {
        return path + ".part";
    }

    /**
     * The other map's entries join this one, replacing the entries of the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.snapshot()) {
            synchronized (this) {
                items.put(item.url, item);
            }
        }
    }

    /**
     * Copies of the entries, least recently used first.
     */
    private synchronized List<CacheItem> snapshot() {
        final List<CacheItem> result = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values()) {
            result.add(new CacheItem(item.url, item.path, item.size, item.status, item.downloaded));
        }
        return result;
    }

    /**
     * Writes the entries, least recently used first: their count, then each one's url, path, size,
     * status and downloaded flag.
     */
    public void write(OutputStream outputStream) throws IOException {
        final List<CacheItem> entries = snapshot();
        final DataOutputStream out = new DataOutputStream(outputStream);
        out.writeInt(entries.size());
        for (CacheItem item : entries) {
            out.writeUTF(item.url);
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
        out.flush();
    }

    /**
     * Reads what write wrote into a new map with no listeners.
     */
    public static AudioCacheMap read(InputStream inputStream, int maxSize) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(maxSize, null);
        final DataInputStream in = new DataInputStream(inputStream);
        final int count = in.readInt();
        try {
            for (int i = 0; i < count; i++) {
                final CacheItem item = new CacheItem(in.readUTF(), in.readUTF(), in.readInt(),
                        CacheItem.CacheItemStatus.valueOf(in.readUTF()), in.readBoolean());
                synchronized (map) {
                    map.items.put(item.url, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache item status", e);
        }
        return map;
    }
}
