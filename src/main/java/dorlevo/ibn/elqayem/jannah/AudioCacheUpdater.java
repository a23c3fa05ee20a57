package dorlevo.ibn.elqayem.jannah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME and saves that file, then sends SAVED, or
 * ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must come to the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"dorlevo.ibn.elqayem.jannah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.KEY");
        final String path = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.PATH");
        boolean saved = false;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // The registered map, else the one in the file, else a new one.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.load(this, filename);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    }
                }
                cache.setFilePath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.save(this, filename, cache);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent outIntent = new Intent(saved ? "dorlevo.ibn.elqayem.jannah.AudioCacheUpdater.broadcast.SAVED" : "dorlevo.ibn.elqayem.jannah.AudioCacheUpdater.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
