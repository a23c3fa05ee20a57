package dorlevo.ibn.elqayem.jannah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCache, then sends LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent outIntent = new Intent("dorlevo.ibn.elqayem.jannah.AudioCacheLoader.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME", filename);
        outIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("dorlevo.ibn.elqayem.jannah.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }

    /**
     * Reads the app's file of the given name into a new map with no listeners.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        final InputStream in = new BufferedInputStream(context.openFileInput(filename));
        try {
            return AudioCacheMap.read(in, AudioCacheService.getMaxCacheSize());
        } finally {
            in.close();
        }
    }
}
