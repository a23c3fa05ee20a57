/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts and a status stored in shared preferences. Callers build intents with
 * the static factory methods, and onHandleIntent handles one action at a time. A load reads a
 * playlist file and checks its age. An expand rebuilds the current playlist with extra tracks from
 * resource arrays and can then save it, while a save writes the current playlist to a file. The
 * static current playlist is shared with callers and is replaced whenever a load or expand
 * succeeds, and cancel requests are caught in onStartCommand.
 */
package dorlevo.ibn.elqayem.jannah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579545076_0cfaad0d2b_PlaylistManager extends IntentService {
  /**
   * Current file reader or writer, reassigned by each load and save. It is read from
   * onStartCommand and onDestroy on the main thread while the worker thread uses it, hence
   * volatile.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a cancel request and checked by the load and expand paths to report a cancelled
   * outcome.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Last status set by setStatus. It is mirrored into shared preferences so getStatus can read it,
   * and it is included in not-loaded and error broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it is shared with callers and the expand path and outlives one service instance
   * within the process. broadcastPlaylist and broadcastPlaylistExpanded replace it before
   * announcing.
   */
  private static Playlist currentPlaylist;

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the freshness check in loadPlaylist, so any readable file is
    // accepted. An intent without this extra gets a one-day limit instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Expands the current playlist from four string-array resources and saves it to the file after.
   */
  static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
                                   int descriptionsResId, int trackTypesResId) {
    // Saving is always requested here, but onHandleIntent still drops it when the filename is
    // empty.
    Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
    intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
    intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
    intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Exposed by getActionPrefix; the broadcast actions below are built on it as well.
   */
  private static final String ACTION_PREFIX = "dorlevo.ibn.elqayem.jannah.Audioplayer_1579545076_0cfaad0d2b.PlaylistManager.";

  /**
   * Name of the preferences file that holds the stored status under the key STATUS.
   */
  private static final String PREFS_NAME = "dorlevo.ibn.elqayem.jannah.Audioplayer_1579545076_0cfaad0d2b.PlaylistManager";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  private static final String EXTRA_PREFIX = "dorlevo.ibn.elqayem.jannah.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  public Audioplayer_1579545076_0cfaad0d2b_PlaylistManager() {
    super("Audioplayer_1579545076_0cfaad0d2b_PlaylistManager");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued. This lets a cancel reach a loader or
    // expander the worker thread is using, since onHandleIntent would only see it after the
    // current job ends.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stopping the service also leads to onDestroy, which cancels any expander still running
        // or pending.
        stopSelf();
      }
    }
    // The cancel intent is still queued and reaches onHandleIntent, where it is ignored.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age: one day.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty name skips reading and reports ERROR_LOADING. The error broadcast
        // carries the filename extra only when it is non-null.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the result, so a playlist read just before a cancel is
          // still discarded and reported as CANCELLED_LOADING.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                           (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastPlaylist(playlist, filename);
          } else {
            // Reached after NOT_FOUND, STALE or ERROR_LOADING. The broadcast carries whichever
            // status loadPlaylist left, which stays LOADING when a read fails without an
            // exception.
            broadcastPlaylistNotLoaded(filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the static current playlist, so a load or setCurrentPlaylist must
        // have set it first. Otherwise ERROR_EXPANDING is broadcast with neither filename nor id.
        Playlist oldPlaylist = getCurrentPlaylist();
        if (oldPlaylist != null) {
          Playlist playlist = null;
          String id = oldPlaylist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the extra and a non-empty filename.
          boolean save = !"".equals(filename) &&
                           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          } else if (oldPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before building so a cancel from onStartCommand can reach it
              // mid-build.
              playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
              if (playlistExpander != null) {
                String[] fileNames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expander keeps the old playlist's id and title and copies the rest of its
                // metadata, so only the track list changes.
                playlistExpander.description = oldPlaylist.description;
                playlistExpander.album = oldPlaylist.album;
                playlistExpander.artist = oldPlaylist.artist;
                playlistExpander.artwork = oldPlaylist.artwork;
                playlistExpander.genre = oldPlaylist.genre;
                playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The expander is checked first, so a cancel during addTracks or build is reported as
          // CANCELLED_EXPANDING with the old playlist's id rather than as an error.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast, and broadcastPlaylistExpanded then makes
            // this the current playlist. Saving runs last, after the expanded broadcast has been
            // sent.
            AudioService.playlistExpanded(playlist);
            broadcastPlaylistExpanded(playlist);
            if (save) {
              savePlaylist(playlist, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String newFilename = intent.getStringExtra(EXTRA_FILENAME);
        // savePlaylist reports ERROR_SAVING when there is no current playlist or the filename is
        // null or empty.
        savePlaylist(playlist, newFilename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Do nothing here. Handled in onStartCommand.
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Reads the stored value, so the status can be queried even when no service instance is
    // running. Without a stored value, UNKNOWN is returned.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(status);
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Needed before any broadcast; the broadcast methods all use this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Don't cancel playlistLoader if we're saving.
    if (status != PlaylistStatus.SAVING &&
        playlistLoader != null && (playlistLoader.isRunning() ||
                                   playlistLoader.isPending())) {
      playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }
    // Unlike the loader, the expander is cancelled whatever the status.
    if (playlistExpander != null && (playlistExpander.isRunning() ||
                                     playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    playlistLoader = new Playlist.PlaylistFile();
    if (playlistLoader != null) {
      try {
        // The time is taken before reading, so the age is measured from the start of the read.
        long now = System.currentTimeMillis();
        playlistLoader.read(this, filename);
        // A cancelled or failed read leaves the result null and skips the age check.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long ageMillis = now - playlistLoader.timestamp;
          // Example with the one-day default of 86,400,000 ms: a file stamped two days ago has an
          // age of 172,800,000 and is STALE, so null is returned. A timestamp in the future gives
          // a negative age and is also STALE. A max age of 0 or less accepts every file.
          if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
            result = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before the caller broadcasts it.
            AudioService.playlistLoaded(result);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own status, separate from other read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a cancel request acts on this writer. onDestroy leaves it
      // alone while the status is SAVING.
      playlistLoader = new Playlist.PlaylistFile(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.write(this, filename);
          saved = true;
          // SAVED is set only when write returns without an IOException.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Covers both invalid input and a failed write. The status becomes ERROR_SAVING even when
    // SAVING was never set.
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastPlaylist(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart by this status name.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name is always included. Filename and id are added only when non-null, so
    // receivers must treat them as optional.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // Every status change is written through to preferences, keeping getStatus in step with the
    // field.
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the calling thread, so the stored status is updated
        // before any broadcast that follows.
        editor.commit();
      }
    }
  }
}
