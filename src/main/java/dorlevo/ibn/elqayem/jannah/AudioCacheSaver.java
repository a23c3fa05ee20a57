package dorlevo.ibn.elqayem.jannah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name,
 * then sends SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must come to the foreground at once.
        startForeground(R.id.audio_cache_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        boolean saved = false;
        if (cache != null) {
            try {
                save(this, filename, cache);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent outIntent = new Intent(saved ? "dorlevo.ibn.elqayem.jannah.AudioCacheSaver.broadcast.SAVED" : "dorlevo.ibn.elqayem.jannah.AudioCacheSaver.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }

    /**
     * Writes the map to the app's file of the given name.
     */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        final OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * The notification of the cache services working in the foreground.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").
                setContentTitle(context.getString(R.string.audio_manager_notification_channel)).
                setCategory(Notification.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setOngoing(true).
                setShowWhen(false).
                build();
    }
}
