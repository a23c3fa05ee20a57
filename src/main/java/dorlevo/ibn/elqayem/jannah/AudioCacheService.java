package dorlevo.ibn.elqayem.jannah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services permet automatisation de télechargement
 *
 */

public class AudioCacheService extends Service implements AudioCacheApi {


    // CACHE
    private static Map<String, AudioCacheMap> caches;
    /**
     * Each of the four receivers is created and registered in onCreate only when its field is
     * null, and unregistered and nulled in onDestroy, so a receiver is registered at most once per
     * service lifetime.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Obtained in onCreate; every broadcast helper and every receiver registration goes through
     * it, so it must be set before any of them run, which Android's call of onCreate before
     * onStartCommand or onBind provides.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads holding the service in the foreground: showForegroundNotification adds one
     * per started download and each responsible DOWNLOADED, CANCELLED or ERROR result takes one
     * off, clamped at zero. Example: two downloads give 2; the first completion leaves 1 and
     * nothing stops; the second reaches 0, which saves the cache if it changed and calls
     * stopForeground.
     */
    private int foregroundCount; // nombre de téléchargement en cour


    /**
     * Name of the active map, empty until setCurrentFile picks one. It is the key under which the
     * active map is stored in caches, it is written into each download and cancel intent, and a
     * downloader result belongs to the current cache when its filename extra equals it.
     */
    private String currentFilename = "";
    /**
     * Read after every saver result: a non-empty value is handed to startLoader and then reset.
     * Both startLoader and the non-merge LOADED branch clear it when they handle the same name.
     */
    private String queuedFilename = "";
    /**
     * Set by startSaver and compared with the filename of each saver result; only a matching
     * result is acted on, and while it holds a name startSaver will not start a second save of
     * that name. onCreate and every matching saver result reset it to empty.
     */
    private String savingFilename;                             // chemin du fichier à enregistrer
    /**
     * Set by startLoader and cleared by the matching non-merge LOADED, CANCELLED, FILE_NOT_FOUND
     * or ERROR result; while it holds a name, startLoader ignores repeat requests for that name.
     * Merge loads started by requestMerge never set it.
     */
    private String loadingFilename;                             // chemin du fichier à charger


    /**
     * Stamped by every status change reported through statusListener and by each successful load
     * or merge; isChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;                                // date de la dernière mise à jour du cache
    /**
     * Stamped only when a SAVED result matches savingFilename. Example: a change at 5000 ms and a
     * save at 4000 ms leave the cache counted as changed; a later save at 6000 ms clears that
     * until the next change.
     */
    private long lastSaveTime;                                  // date du dernier enregistrement du cache


    /**
     * Capacity handed to every AudioCacheMap created here, in the field initializer, onCreate and
     * switchCache, so all maps built by this service share the same limit.
     */
    static int getMaxCacheSize()
    {
        return 1024;                    // cacheMaximum d'objet dans la Hashmap
    }

    /**
     * Announces that a cached file is gone, carrying the URL key and the file path; used by both
     * the evict listener and the delete task in deleteFile.
     */
    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI", key);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Objet qui va gérer la suppression du cache
     *
     */

    private AudioCacheMap.OnEvictListener evictListener = new AudioCacheMap.OnEvictListener() {
        // Receives the key, path and delete outcome from a map it is attached to: a removed file
        // becomes a DELETED broadcast, a failed removal becomes an ERROR broadcast whose message
        // is the unable_to_delete_file string formatted with the path.
        @Override
        public void onEvict(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so evictListener above is already set when this map
     * is built; statusListener, declared below, is not yet, which is why onCreate attaches it.
     * Starting with a map lets the interface methods work before setCurrentFile is ever called.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), evictListener);

    /**
     * Element chargé de recevoir les mises à jour de statut via & AudioCache
     */
    private StatusListener statusListener = new StatusListener() {
        // Attached to every map that becomes active. Each change stamps lastChangeTime so the next
        // saveCacheIfChanged writes the map, then broadcasts STATUS_CHANGE with the status name
        // and file name, and finally forwards to listener when one is set.
        public void onStatusChanged(String fileName, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();


            // Broadcast the new status
            final Intent intent = new Intent();
            intent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.STATUS", status.name());
            intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            // Notify listener, if any
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    private StatusListener listener; // Pour écouter le statut

    /**
     * URLs whose downloads this service started or saw start. Created lazily by addPendingUrl and
     * set back to null whenever a removal empties it, so null and empty mean the same and
     * isPending accepts both. A DOWNLOADED result for another file that the active map does not
     * mark downloaded leaves its entry here until the updater's result clears it.
     */
    private Set<String> pendingUrls; // URLs en cours de téléchargement

    /**
     * Handles AudioCacheSaver results for the save in progress. All three outcomes clear
     * savingFilename so another save can start, then start any queued load; only SAVED stamps
     * lastSaveTime and re-announces the save, CANCELLED re-announces the cancellation, and ERROR
     * sends a generic error.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() { // constructeur vide
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Filtrer les resultats

            final String action = intent.getAction();
            if ("dorlevo.ibn.elqayem.jannah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME");
                // Results for any other name are ignored, so a late result from an earlier save
                // cannot clear the marker of the one now running.
                if (filename != null && filename.equals(savingFilename)) {
                    // le cache a été sauvegarder

                    lastSaveTime = System.currentTimeMillis();

                    // Annoncer le status

                    final Intent outIntent = new Intent();
                    outIntent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(outIntent);

                    // Clearing the marker lets startSaver accept the same name again.
                    savingFilename = ""; // fichier cache sauvegardé

                    // charger le fichier en attente

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // A queued load starts only once the save has reported back; startLoader
                        // already clears queuedFilename when it matches, so the reset below
                        // repeats that.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("dorlevo.ibn.elqayem.jannah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {


                final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME");
                // Same matching rule as SAVED; a cancelled save leaves lastSaveTime unchanged, so
                // the cache still counts as changed.
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("dorlevo.ibn.elqayem.jannah.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                //erreur
                final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME");
                // A failed save also leaves lastSaveTime alone, so the next saveCacheIfChanged
                // tries again.
                if (filename != null && filename.equals(savingFilename)) {

                    // annonce du status

                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Receiver qui intercepte les réçu du @link {@link AudioCacheLoader} service.
     *
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() { // constructeur vide
        }

        /**
         * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra separates loads requested
         * by requestMerge, which fold another file's map into the active one, from ordinary loads
         * started by startLoader, which finish a switch to currentFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Filtrer les resultats
            final String action = intent.getAction();

            if ("dorlevo.ibn.elqayem.jannah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME"); // réçu du service ACTION
                if (filename != null && filename.length() > 0) {

                    final boolean merge = intent.getBooleanExtra("dorlevo.ibn.elqayem.jannah.extra.MERGE_AND_DELETE", false); // true si merge
                    //merge cache

                    if (merge) {

                        boolean saved = false;

                        // Merging the active file into itself is skipped, and nothing is broadcast
                        // then.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) { // si nom de fichier correct
                            // The map registered under this name in the static caches; when none
                            // is there, saved stays false and nothing is broadcast.
                            AudioCacheMap mergeCache = getCache(filename); // récupérer le cache
                            if (mergeCache != null) {
                                mergeCache.onEvictListener = evictListener; // renseignement ecouteur Evict
                                mergeCache.statusListener = statusListener; // "                     " Statut
                                // The active map's entries are merged into the loaded map, and the
                                // loaded map then replaces the active one under currentFilename.
                                if (mergeCache != cache) {
                                    if (cache != null) {
                                        mergeCache.mergeFrom(cache);
                                    }
                                }
                                cache = mergeCache;
                                // putCache ignores an empty name, so with no current file the
                                // merged map becomes active without being registered.
                                putCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; that file is deleted in the background and the
                                // outcome ignored.
                                final File file = getFileStreamPath(filename);
                                final String absolutePath = file.getAbsolutePath();

                                // supprimer le fichier fusionné
                                if (file.exists()) {
                                    new FileDeleteTask(new NoOpDeleteListener(AudioCacheService.this, absolutePath)).execute(absolutePath);
                                }
                                // Recording the file as not found makes requestMerge skip it from
                                // now on, so the same file is not merged twice.
                                saveNotFound(AudioCacheService.this, filename);
                                // Dropping the old name from caches leaves the merged entries
                                // reachable only through currentFilename.
                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                saved = true;
                            }
                        }
                        // Only a merge that found a map stamps a change and announces LOADED with
                        // the merged file's name.
                        if (saved) {
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast that the cache has been loaded
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Ce cache n'est pas mis pour merger
                        if (filename.equals(currentFilename)) {
                            //Charger le cache
                            switchCache(filename, true);
                            // Clear From Qeue - clear le element s'il est dans la file d'attente
                            if (filename.equals(queuedFilename)) {
                                // A non-merge LOADED counts only when its file is still current;
                                // switchCache(filename, true) above takes the map registered under
                                // that name and merges the previously active map into it when the
                                // two differ.
                                queuedFilename = "";
                            }
                            // The stamp makes the freshly loaded map count as changed, so the next
                            // saveCacheIfChanged writes it back.
                            lastChangeTime = System.currentTimeMillis();

                            // BroadCast que le cache a été charge
                            broadcastLoaded(filename);

                            // Efface le element, either cette requete est terminée, soit il est passé
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("dorlevo.ibn.elqayem.jannah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { // dans le cas où c`est annulé
                final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME");
                // Only the load in progress is matched, so merge loads, which never set
                // loadingFilename, are not announced as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("dorlevo.ibn.elqayem.jannah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) { // si le fichier n`est pas dans la memoire

                final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME");

                // rassembler et supprimer mise à jour de l`etat de sauvegarde , si rien trouvé ajouter dans les prefs

                final boolean merge = intent.getBooleanExtra("dorlevo.ibn.elqayem.jannah.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is recorded so requestMerge stops asking for it; an
                // ordinary missing file ends the current load with a generic error.
                if (merge) {

                    saveNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";  // vider le nom du fichier
                }
            } else if ("dorlevo.ibn.elqayem.jannah.AudioCacheLoader.broadcast.ERROR".equals(action)) { // en cas d`erreur

                // Affichage d`une message d`erreur

                final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("dorlevo.ibn.elqayem.jannah.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast; only the ordinary
                // load in progress is reported and cleared.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {



                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Objet qui va recevoir le broadcast intent du service {@link AudioCacheUpdater} .
     *
     */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() { // constructeur vide
        }

        /**
         * Handles AudioCacheUpdater results for downloads handed off because they were tagged with
         * a file other than the current one. Only keys still in pendingUrls lower foregroundCount;
         * a SAVED result for any key is still announced as DOWNLOADED.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Filtrer les resultats

            final String action = intent.getAction();

            if ("dorlevo.ibn.elqayem.jannah.AudioCacheUpdater.broadcast.SAVED".equals(action)) { // fichier enregistré par AudioCacheUpdater

                final String key = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.KEY"); // recuperer la Cléf
                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("dorlevo.ibn.elqayem.jannah.extra.AUTOPLAY", false);
                    // Autoplay fires here, after the updater has recorded the file; a cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("dorlevo.ibn.elqayem.jannah.extra.AUTOPLAY_INTENT"); // si autoplay , remontée l`autoplayIntent
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Nettoyage
                    if (isPending(key)) // si telechargement en cour
                    {
                        // Enlever le x de la liste des pending url
                        if (pendingUrls != null) {
                            // Emptying the set resets it to null, the same convention used
                            // everywhere pendingUrls is trimmed.
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Annoncer l`objet téléchargé
                        broadcastDownloaded(key, path);




                        // This key raised the count when its download started in download(), so
                        // finishing it lowers the count; at zero the active cache is saved if
                        // changed and the foreground notification removed.
                        foregroundCount--; // decrement du nombre d`objet encours de téléchargement
                        if (foregroundCount <= 0) {// si aucun téléchargement en cours
                            foregroundCount = 0;

                            // enregistrement dans la memoire
                            saveCacheIfChanged(); // enregistre le cache s`il a changé
                            stopForeground(true);
                        }
                    } else {

                        // Broadcast que le telchargement a été terminée.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("dorlevo.ibn.elqayem.jannah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) // dans le cas où l`action est une annulation
            {

                // Enlever le téléchargement pending si elle a été annuler

                final String key = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.KEY");
                // CANCELLED and ERROR from the updater only release the pending slot and the
                // foreground count; neither is broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {

                    // Annuler le telechargement depuis pending URL
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;


                        //on enregistre le cache
                        saveCacheIfChanged();


                        stopForeground(true);
                    }
                }
            } else if ("dorlevo.ibn.elqayem.jannah.AudioCacheUpdater.broadcast.ERROR".equals(action)) // quand il ya une erreur
            {

                final String key = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    //Annuler la pending URL

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }



                    // Decremnter notre liste de telechargement encours
                    foregroundCount--;


                    if (foregroundCount <= 0) {
                        foregroundCount = 0;


                        saveCacheIfChanged();


                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * repond au resultat intent à partir du {@link FileDownloader urls}.
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() { // constructeur vide

        }

        /**
         * Handles FileDownloader broadcasts for DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and
         * ERROR. CANCELLED and ERROR also accept any pending URL, so downloads for another file
         * still release their foreground slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Filtrer resultat

            final String action = intent.getAction();

            // determiner si l`element id = cache
            final String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.AUDIO_CACHE_FILENAME");
            // Downloads carry the filename that was current when they started (see download).
            // Results for another file are handled here only if the URL is already flagged
            // downloaded in the active map. Otherwise only the handoff to AudioCacheUpdater happens.
            final boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

            // This first test is a plain if rather than else-if; an intent carries one action, so
            // at most one branch still runs.
            if ("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {// telechargement en cour

                // informations d`envoi au status listener

                final String url = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cache.isDownloaded(url))) {

                    //recuperer endroit sauvegarde
                    final String path = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.TO_PATH");

                    // Mise à jour du statut par url

                    cache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);



                    // addPendingUrl uses a set, so a URL already added by download() is not
                    // duplicated; foregroundCount is not touched here.
                    addPendingUrl(url);



                    // annonce au status listener

                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI", url);
                    downloadingIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);/// envoi du telechargement
                }
            }
            if ("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {// téléchargement terminé

                // recuperation des infos


                // recuperation de l id
                final String url = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI");
                if (url != null && url.length() > 0) {

                    if (isCurrentCache || cache.isDownloaded(url)) { // si c`est une mise à jour du cache

                     // récupération du chemin
                        final String path = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.TO_PATH");

                        // remplace le statut
                        cache.setDownloaded(url, true);

                        cache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);


                        // si en mode autoplay
                        final boolean autoplay = intent.getBooleanExtra("dorlevo.ibn.elqayem.jannah.extra.AUTOPLAY", false);
                        if (autoplay) {






                            PendingIntent autoplayIntent = intent.getParcelableExtra("dorlevo.ibn.elqayem.jannah.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // détermine si ce service est responsable
                        boolean responsible = isCurrentCache;

                        // Responsibility is decided before the URL is removed from pendingUrls
                        // below; testing after the removal would find it missing and the count
                        // would not drop for downloads tagged with another file.
                        if (!responsible) {
                            responsible = isPending(url);
                        }

                        //remove from pending (supprimer du pending)
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // depose le broadcast
                        broadcastDownloaded(url, path);

                        // si il a ete depose et il est en cour de téléchargement
                        if (responsible) {
                            foregroundCount--;

                            if (foregroundCount <= 0) { // si il n`ya aucun audio qui est en cour de téléchargemen
                                foregroundCount = 0;

                                // sauvegarder le nouveau cache
                                saveCacheIfChanged();


                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads tagged with another file are passed to AudioCacheUpdater so that
                    // file's map records them. When the block above did not run, the URL stays
                    // pending and foregroundCount stays raised until the updater reports back.
                    if (!isCurrentCache) { // si ce n`est pas le cache courant
                        final String path = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.TO_PATH");
                        // Downloads started with no current file carry an empty name and are not
                        // handed off.
                        if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {

                            // ajouter nouveau filname


                            final Intent updaterIntent = new Intent("dorlevo.ibn.elqayem.jannah.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader result, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first; the puts below then set the
                                // name, key and path the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.KEY", url);
                            updaterIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.PATH", path);
                            // ContextCompat picks startForegroundService on Android O and later
                            // and plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }// lancer le service
                    }
                }
            } else if ("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // recuperer info de status de changement
                final String url = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cache.isDownloaded(url))) {

                    // objet de changement
                    final long bytesDownloaded = intent.getLongExtra("dorlevo.ibn.elqayem.jannah.extra.PROGRESS_BYTES", 0);

                    // total
                    final long bytesTotal = intent.getLongExtra("dorlevo.ibn.elqayem.jannah.extra.TOTAL_BYTES", 0);

                    // Shows only the part of the path after the last '/', or after the last '\'
                    // when there is no '/'; for example "/files/audio/a.mp3" shows "a.mp3", and a
                    // path with neither separator is shown whole.
                    String filenameOnly = "";
                    final String path = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.TO_PATH");
                    if (path != null) {
                        filenameOnly = path;
                        int slashPos = filenameOnly.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = filenameOnly.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            filenameOnly = filenameOnly.substring(slashPos + 1);
                        }
                    }
                    // Byte counts are narrowed to int for setProgress, and the shared builder
                    // keeps this content text until download() resets it.
                    final Notification notification = getNotificationBuilder().setContentText(filenameOnly).setProgress((int) bytesTotal, (int) bytesDownloaded, false).build();
                    // Posting under the id used by startForeground replaces the foreground
                    // notification itself, so progress appears there.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // determine si le cache est en cour de telechargement et qui n`a pas ete annuler

                final String url = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI");
                // A pending URL is accepted even when the active map does not know it, so its
                // foreground slot is still released.
                if (url != null && url.length() > 0 && (isCurrentCache || cache.isDownloaded(url) || isPending(url))) {

                    // mettre à jour le statut

                    cache.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);

                    // determine si une responsible applique

                    boolean responsible = isCurrentCache;
                    if (!responsible) {
                        responsible = isPending(url);
                    }
                    // Unlike DOWNLOADED, the pending entry is removed only when this service is
                    // responsible, and no CANCELLED broadcast is sent from here.
                    if (responsible) {

                        // enlever la clé de pendingurls

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;

                        if (foregroundCount <= 0) { // si pas de téléchargement 

                            foregroundCount = 0;


                            saveCacheIfChanged();


                            stopForeground(true);
                        }
                    }
                }
            } else if ("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast.ERROR".equals(action)) {

                // récupérer l`erreur

                final String url = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentCache || cache.isDownloaded(url) || isPending(url))) {

                    // mettre le statut en erreur
                    cache.setStatus(url, CacheItem.CacheItemStatus.ERROR);

                    //annoncer l`erreur
                    final String errorMessage = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded as is, without the URL; with no message,
                    // the generic error with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    //si en cour chargement
                    boolean responsible = isCurrentCache;
                    if (!responsible) {
                        responsible = isPending(url);
                    }

                    // remove from pending mode
                    if (responsible) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;

                        // si il ny a pas en cour de téléchargement

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCacheIfChanged();



                            stopForeground(true);


                        }
                    }
                }
            }
        }
    }


    // INTERFACE

    @Override
    public String getCacheDirectory() {
        // Falls back to an empty string when there is no active map, which is the case after
        // onDestroy nulls cache.
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }


    public String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }



    public String getTempPath(String url) {
        if (cache != null) {
            return cache.getTempPath(url);
        }
        return "";
    }


    /**
     * Returns CacheItem.empty() rather than null when there is no active map.
     */
    public CacheItem getCacheItem(final String url) {
        if (cache != null) {
            return cache.getItemByUrl(url);
        }
        return CacheItem.empty();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the set on first use; because emptied sets are reset to null elsewhere, this
     * creation can happen many times in a service's life.
     */
    private void addPendingUrl(String url)
    {
        if(pendingUrls == null)
        {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }



    /**
     * Built once and then reused, so text or progress set on it carries into later notifications;
     * download() clears the content text before raising the foreground notification. Its channel
     * id must match the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates collaborators in the order the rest depends on: the broadcast manager before the
     * receivers register with it, the notification channel before any notification is posted, and
     * a usable active map before a command arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the builder's channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creer chaine de notification


            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // configure la chaine de notification
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // NO_OP is treated like no map, so a fresh map replaces it.
        if (cache == null || cache == AudioCacheMap.NO_OP) // si rien en cache
        {
            cache = new AudioCacheMap(getMaxCacheSize(), evictListener);
        }
        // Attached here because statusListener is initialized after the cache field, so the
        // initializer's map was built without it.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Initialise File Downloader broadcast receiver
            IntentFilter filter = new IntentFilter("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("dorlevo.ibn.elqayem.jannah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }


        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("dorlevo.ibn.elqayem.jannah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("dorlevo.ibn.elqayem.jannah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("dorlevo.ibn.elqayem.jannah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing savingFilename with the registration means no save counts as running
                // when the service starts.
                savingFilename = "";
            }
        }


        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("dorlevo.ibn.elqayem.jannah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("dorlevo.ibn.elqayem.jannah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("dorlevo.ibn.elqayem.jannah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("dorlevo.ibn.elqayem.jannah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("dorlevo.ibn.elqayem.jannah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("dorlevo.ibn.elqayem.jannah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("dorlevo.ibn.elqayem.jannah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already unregistered when this save starts, so this instance no longer
        // reacts to its result.
        saveCacheIfChanged();
        if (cache != null) {
            // The map may still sit in the static caches, so its listeners are cleared to stop it
            // calling back into the destroyed service.
            cache.statusListener = null;
            cache.onEvictListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action: START only brings the service up, SAVE_CACHE and LOAD_CACHE
     * fall back to currentFilename when no name is given, SET_ITEM is accepted but does nothing,
     * DOWNLOAD and DELETE go to the public methods, and other actions are ignored. The intent and
     * its action are dereferenced directly, so every start request must carry an action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("dorlevo.ibn.elqayem.jannah.AudioCache.action.START")) {

            // Ne rien faire


        } else if (action.equals("dorlevo.ibn.elqayem.jannah.AudioCache.action.SAVE_CACHE")) { // si action de sauvegarder le cache

            String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) { // si le nom du fichier est vide

                filename = currentFilename; // on passe au fichier courant
            }
            // With no name and no current file, saveCache gets an empty or null name and
            // startSaver does nothing. ONLY_IF_CHANGED limits the save to a cache changed since
            // the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("dorlevo.ibn.elqayem.jannah.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) { 

                saveCache(filename); 
            }

        }//end save_cache

        else if (action.equals("dorlevo.ibn.elqayem.jannah.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME");

            // verification

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) { // ici si vide on se reference à

                //current filname
                filename = currentFilename;
            }

            // startLoader ignores an empty name and a name already loading.
            startLoader(filename);
        } else if (!action.equals("dorlevo.ibn.elqayem.jannah.AudioCache.action.SET_ITEM")) { // si différent

            if (action.equals("dorlevo.ibn.elqayem.jannah.AudioCache.action.DOWNLOAD")) { // si le but est de telecharegr

                download(intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI"),
                        intent.getBooleanExtra("dorlevo.ibn.elqayem.jannah.extra.OVERWRITE", false),
                        intent.getBooleanExtra("dorlevo.ibn.elqayem.jannah.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("dorlevo.ibn.elqayem.jannah.extra.AUTOPLAY_INTENT"));
            }//ACTION download

            // On verifie si ça existe ou pas
            else if (action.equals("dorlevo.ibn.elqayem.jannah.AudioCache.action.DELETE")) {
                deleteFile(intent.getStringExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI"));
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks Android to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Public interface

    @Override
    public boolean isDownloaded(String url) {

        // gestion du null

        if (cache != null) {
            return cache.isDownloaded(url);
        }
        return false;

    }

    @Override
    public boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }


    /**
     * Switches the active map to filename; an empty name is ignored and a null one throws. With no
     * current file the active map is merged into the new one, keeping entries gathered before a
     * file was chosen; otherwise the old map is registered under its name and saved, and the
     * switch does not merge.
     */
    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) { // si le cache existe
                if (filename.equals(currentFilename)) { //c`est le meme fichier

                    return; //rien à changer

                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    // pas de fichier courant : charger en fusionnant le cache actif
                    switchCache(filename, true);
                    return;
                }

                // Enregistrer l`ACTIVE cache

                putCache(currentFilename, cache); // conservation de la cle et du cache en ce moment

                // et enregistrement sur le disque dur

                saveCache(currentFilename);
            }

            // When cache is null, as after onDestroy, nothing is saved and switchCache builds or
            // picks the map directly.
            switchCache(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another file for merging, skipping a file already recorded as
     * not found and the current file. The loader is started directly rather than through
     * startLoader, so loadingFilename is not set and the result goes through the merge branch of
     * the loader receiver.
     */
    @Override
    public void requestMerge(final String filename) {
        if (filename.length() > 0) {
            // vérifier si le fichier a déjà été signalé introuvable

            boolean wasNotFound = false;
            if (filename.length() > 0) {
                final SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (settings != null) {
                    // Key format matches saveNotFound: "notfound_" followed by the file name.
                    wasNotFound = settings.getBoolean("notfound_" + filename, false);
                }
            }

            if (wasNotFound) {
                return;
            }


            if (!filename.equals(currentFilename)) {

                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME", filename);
                intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.MERGE_AND_DELETE", true); //activation
                startService(intent);
            }
        }
    }


    /**
     * This and the three setters below delegate to the active map and do nothing when there is
     * none.
     */
    @Override
    public void setItemSize(String url, int size) {
        if (cache != null) {
            cache.setSize(url, size);
        }
    }

    @Override
    public void setItemStatus(String url, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public void setItemFlag(String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    @Override
    public void setItemSizeAndStatus(String url, int size, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(url, size, status);
        }
    }


    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * started; false without a map or URL, or while offline. The overwrite flag only decides
     * whether the cache check runs; the downloader always gets OVERWRITE false.
     */
    @Override
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a pending URL returns at once, so no second foreground slot is
        // counted for it.
        final boolean alreadyPending = isPending(url);
        if (alreadyPending) { // deja en cour de download
            return true;
        }



        // Télécharger si possible
        if (cache != null && url != null && url.length() > 0) {

            // Ne pas overwrite or add un fichier dans le cache
            if (!overwrite && cache.isCached(url)) {
                String path = cache.getFilePath(url);
                File file = new File(path);
                // A cache entry alone is not enough: the file must still exist, otherwise the URL
                // is downloaded again.
                if (file.exists()) {
                    // Assure que le statut est READY
                    cache.setStatus(url, CacheItem.CacheItemStatus.READY);

                    // Annoncer que ce fichier est deja en cache
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }

            // verifications

            boolean online = NetworkUtils.isOnline();
            // Offline requests return false before any status change, leaving the item as it was.
            if (online) {


                cache.setStatus(url, CacheItem.CacheItemStatus.QUEUED);

                // créer cache dir si il existe pas
                File file = new File(cache.getCacheDirectory());
                file.mkdirs(); // creation dossier

                // ajout du chemin de fichier

                String tempPath = cache.createFilePath(url);
                // The new path is stored before the intent is built, so TO_PATH below reads it
                // back from the map.
                cache.setFilePath(url, tempPath);

                //télechargement en cour

                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI", url);
                downloadIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.TO_PATH", cache.getFilePath(url));
                downloadIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.AUTOPLAY", autoplay);
                // The current file name is copied into the intent now, so a later setCurrentFile
                // does not change it and the downloader receiver can tell whether the result
                // belongs to the map active when it started.
                downloadIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("dorlevo.ibn.elqayem.jannah.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("dorlevo.ibn.elqayem.jannah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // se declarer
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // showForegroundNotification above raised foregroundCount once for this URL; each
                // responsible result later lowers it again, and addPendingUrl below records the
                // URL those results check.
                startService(downloadIntent);

                // ajout dans  pending URL

                addPendingUrl(url);
            } else {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns false without a map, URL or network connection, true whenever the URL is cached,
     * even when its path is empty or the delete later fails, and false otherwise. Existing files
     * are deleted in the background and the map is updated only on success.
     */
    @Override
    public boolean deleteFile(String url) {
        if (cache == null || url == null || url.length() == 0) {
            return false;
        }

        boolean online = NetworkUtils.isOnline();
        if (!online) {
            return false;
        }

        if (cache.isCached(url)) {
            final String path = cache.getFilePath(url);
            if (path != null && path.length() > 0) {
                // Delete the file in a background task
                final File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.OnDeleteListener() {

                        @Override
                        public void onDeleted(boolean deleted) {
                            // On success the URL is marked not downloaded and set READY before
                            // DELETED is announced.
                            if (deleted) {
                                // Mettre à jour le flag téléchargé
                                cache.setDownloaded(url, false);

                                //  Changer de status
                                cache.setStatus(url, CacheItem.CacheItemStatus.READY);

                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {

                    // réinitialiser s`il n`existe pas

                    cache.setDownloaded(url, false);
                    // A missing file is reconciled right away with the same flag and status a
                    // successful delete gives, without a broadcast.
                    cache.setStatus(url, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Only a URL whose status is QUEUED or DOWNLOADING gets a cancel request; the downloader's
     * CANCELLED broadcast then does the cleanup in FileDownloaderReceiver.
     */
    @Override
    public void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            final CacheItem.CacheItemStatus status = cache.getStatus(url);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                final Intent intent = new Intent("dorlevo.ibn.elqayem.jannah.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI", url);
                intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    // Broadcasts


    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent by download() when the file already exists and overwrite was not requested; no
        // download or foreground slot follows.
        final Intent intent = new Intent();
        intent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI", fromUri);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent for each DOWNLOADED result the active map accepts and for each updater SAVED, with the
     * URL and stored path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FROM_URI", fromUri);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Callers pass the URL as filename; it travels in the FILE extra.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries an empty FILE extra and no message, for failures without text.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Each call counts one more foreground download and re-posts the notification under the same
     * id, so several downloads share one notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // privater methods

    /**
     * met dans le stockage
     */
    static public void putCache(String filename, AudioCacheMap cache) {
        // Stores or removes a map under a file name in the process-wide map; an empty or null name
        // is ignored and a null map removes the entry. Being static, the entries outlive a
        // destroyed service instance within the same process.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    // si on a une valeur null la rétirer du cache
                    caches.remove(filename);
                }
            }
        }
    }


    /**
     * Returns null for an empty name, before any map was stored, or when the name is unknown.
     */
    static public AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }


    // enregistre dans les préférences que le fichier est introuvable

    static private void saveNotFound(Context context, String filename) {
        // Records under "notfound_" plus the name, in the private AudioCacheService preferences,
        // that requestMerge should skip this file.
        if (filename != null && filename.length() > 0) {
            // apply() writes in the background.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Sent after an ordinary load of the current file and after a successful merge, carrying the
     * loaded file's name.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancelled saves and cancelled loads send this same action, differing only in the file name
     * carried.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("dorlevo.ibn.elqayem.jannah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Tolerates both a null set and a null URL.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }


    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading.
     * loadingFilename is set before the service starts, so loader results are matched against it,
     * and the name is taken out of the queue.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME", filename);
            loadingFilename = filename; // associer au filename

            startService(intent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        } //verifier si sa n`etait pas charger
    }


    // permet de de startService avec les sécurité nécéssaires
    private void startSaver(String filename, AudioCacheMap cache) {
        // Refuses an empty name, a null map, or a name already being saved. The intent carries
        // only the name, so the map is first published in the static caches under that name.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);


            putCache(filename, cache); // mettre la clé dans le bin et puis associer cache à le retrouver :)


            intent.putExtra("dorlevo.ibn.elqayem.jannah.extra.FILENAME", filename); // mettre la clé dans le BUNDLE pour la retrouver dans la fonction

            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }


    /**
     * Saves the active map under the given name, which may differ from currentFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }


    /**
     * Saves the active map under currentFilename; with no current file startSaver ignores the
     * empty name.
     */
    private void saveCacheIfChanged() {
        if (isChangedSinceSave()) {
            // Commencer un enregistrement du cache (dans la methode)
            startSaver(currentFilename, cache);
        }
    }


    // sert à déterminer si le cache a changé depuis la dernière sauvegarde


    private boolean isChangedSinceSave() {

        


        // Strictly greater: both stamps start at 0, so a fresh service reports no change until a
        // status update or load stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Makes the map for filename active. With forceFromCurrent, the previously active map is
     * merged into the target when the two differ; setCurrentFile passes true only when no file was
     * current, and the non-merge LOADED branch always passes true.
     */
    private void switchCache(String filename, boolean forceFromCurrent) { // change le cache courant

        AudioCacheMap fileCache = getCache(filename); 
        if (fileCache == null) // s`il n'existe pas (absent)
        { //on crée et on ajoute le nouveau cache
            // Unknown file: start with a new map, publish it, and load its contents from disk.
            // The LOADED result then goes through the non-merge branch. With forceFromCurrent the
            // new map starts with the entries of the previously active one.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(getMaxCacheSize(), evictListener);
            if (forceFromCurrent && previous != null) {
                cache.mergeFrom(previous);
            }
            cache.statusListener = statusListener;
            putCache(filename, cache);

            // currentFilename is assigned after this call, but the loader answers through a later
            // broadcast, by which time the name is current, so the non-merge LOADED branch accepts
            // it.
            startLoader(filename);

        } else {
            // A map taken from the static caches may have had its listeners cleared by an earlier
            // onDestroy, so both are attached again.
            fileCache.onEvictListener = evictListener;
            fileCache.statusListener = statusListener;
            if (forceFromCurrent && cache != null && fileCache != cache) {
                fileCache.mergeFrom(cache);
            }
            cache = fileCache; // on l`assigne
        }

        // Set last in both branches, after the active map is in place.
        currentFilename = filename;
    }

}
