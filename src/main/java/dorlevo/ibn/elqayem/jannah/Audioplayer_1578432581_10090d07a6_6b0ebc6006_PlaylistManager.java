package dorlevo.ibn.elqayem.jannah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides asynchronous loading, expansion and saving of playlists, as well as cancelling those
 * operations. This service may be started from any context using the
 * {@link #createLoadIntent(android.content.Context, String)} method with
 * {@link android.content.Context#startService(Intent) Context.startService(Intent)}. The resulting
 * playlist must be retrieved using the {@link #getLastPlaylist()} static method, since the playlist
 * is not returned to the caller when the service completes execution.
 */
public class Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share PREFIX, which getActionPrefix() hands to outside receivers.
     * Extra keys use EXTRA_PREFIX instead, so receivers must use the EXTRA_ constants exactly.
     */
    private static final String PREFERENCES_NAME = "dorlevo.ibn.elqayem.jannah.Audioplayer_1578432581_10090d07a6_6b0ebc6006.PlaylistManager";
    private static final String PREFIX = PREFERENCES_NAME + ".";
    private static final String EXTRA_PREFIX = "dorlevo.ibn.elqayem.jannah.PlaylistManager.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The key of the persisted status, read by readStatus() and written by setStatus().
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * The last playlist that was loaded or expanded.
     */
    private static Playlist lastPlaylist;

    /**
     * Reads and writes playlist files.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand() and never cleared in this class, so every later load or expand
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent() and read on the
     * main thread in onStartCommand() and onDestroy().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager() {
        super("Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager");
    }

    /**
     * Whether the playlist is in the process of being expanded.
     *
     * @param context The context used to create the {@link android.content.SharedPreferences
     * shared preference} used to store and retrieve the {@link PlaylistStatus} value.
     *
     * @return <code>true</code> if the playlist is in the process of being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so this works from any component even when the service is
        // not running. It reflects the last setStatus() call.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is in the process of being loaded. A playlist may be in the process of
     * loading, but also in the process of being expanded.
     *
     * @param context The context used to create the {@link android.content.SharedPreferences
     * shared preference} used to store and retrieve the {@link PlaylistStatus} value.
     *
     * @return <code>true</code> if the playlist is in the process of being loaded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading, and in isSaving() as saving, because an expansion can end
        // in a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the playlist is in the process of being saved. A playlist may be in the process of
     * being saved, but also in the process of being expanded.
     *
     * @param context The context used to create the {@link android.content.SharedPreferences
     * shared preference} used to store and retrieve the {@link PlaylistStatus} value.
     *
     * @return <code>true</code> if the playlist is in the process of being saved
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent to load the playlist file with the specified filename.
     *
     * @param context The context used to create the intent.
     * @param filename The filename of the playlist to be loaded.
     *
     * @return A new intent that can be used to start the service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the stale check. The one-day default in onHandleIntent applies only when
        // this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Obtains the prefix for any action or broadcast key. Useful for creating external
     * <strong>BroadcastReceiver</strong>s.
     *
     * @return A prefix for the key name of any action or broadcast defined in this class
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Reads the playlist from the specified filename.
     *
     * @param filename The name of the file containing the playlist
     * @param maxAgeMilliseconds The maximum age in milliseconds of the playlist from the time
     * stored in its file, past which the playlist will not be loaded but will be considered stale.
     * A value of 0 or less suppresses the stale playlist checking.
     *
     * @return The loaded playlist, or <code>null</code> if an error occurred, the file did not
     * exist, or the playlist was not loaded due to being stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before read(), so time spent reading the file does not add to
                // the playlist's age.
                long timeNow = System.currentTimeMillis();

                loader.read(this, filename);
                // When the loader is cancelled or failed without an exception, the status stays as
                // the caller left it (LOADING) and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	long playlistAge = (timeNow - loader.timestamp);

                	// Only check for a stale playlist if the maximum age has been specified.
                	if ((maxAgeMilliseconds <= 0L)
                		|| ((playlistAge >= 0L) && (playlistAge <= maxAgeMilliseconds))) {

	                    playlist = loader.toPlaylist(this);
	
	                    // FRESH is saved and AudioService is told before onHandleIntent() checks
	                    // for cancellation. A cancel arriving now still ends as CANCELLED_LOADING.
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.playlistLoaded(playlist);
                	} else {
                		// The playlist is considered stale.
                		setStatus(PlaylistStatus.STALE);
                	}
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Loads and returns the saved {@link PlaylistStatus} value.
     *
     * @param context The context used to create the {@link android.content.SharedPreferences
     * shared preference} to store and retrieve the {@link PlaylistStatus} value.
     *
     * @return The saved {@link PlaylistStatus} value; a value of {@link PlaylistStatus#UNKNOWN} if
     * no saved value could be found.
     *
     * @see #saveStatus(String, PlaylistStatus)
     * @see #setStatus(PlaylistStatus)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Private mode; the same name is used by saveStatus(), which every write goes through.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            // valueOf() throws IllegalArgumentException for a stored string that is not a current
            // constant name, so renaming a PlaylistStatus constant breaks values already saved.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sends a local broadcast indicating that a playlist was saved.
     *
     * @param filename The file name that was used when saving the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast indicating that an error has occurred.
     *
     * @param filename The name of the file that was being accessed. May be <code>null</code>.
     * @param playlistId The {@link Playlist#id id} of the playlist involved. May
     * be <code>null</code>.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports this instance's in-memory status at the moment of the error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the specified {@link PlaylistStatus} value.
     *
     * @param key The key to use to store the specified {@link PlaylistStatus} value.
     * @param status The {@link PlaylistStatus} value to be stored.
     *
     * @see #readStatus(ContextWrapper)
     * @see #setStatus(PlaylistStatus)
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus() call after setStatus() returns
                // sees the new value. This blocks the worker thread on disk.
                editor.commit();
            }
        }
    }

    /**
     * Sets the last playlist loaded or expanded.
     *
     * @param lastPlaylist The playlist to be retrieved using the {@link #getLastPlaylist()}
     * static method.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Saves the specified playlist to the file with the specified name in the specified context.
     *
     * @param playlist The playlist to be saved
     * @param filename The name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename never touches a file; it goes straight to
        // ERROR_SAVING.
        boolean badFilename = ((playlist == null) || (filename == null) || "".equals(filename));

        if (!badFilename) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);

            try {
                loader.write(this, filename);

                // Success returns here, so the error path below runs only for bad input or an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Whether due to a bad filename or an I/O error, the playlist could not be saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is included, even when saving after an expansion.
        broadcastError(filename, null);
    }

    /**
     * Sets this service's internal {@link PlaylistStatus} value and saves it to shared preferences.
     *
     * @param status The new status for this {@link Audioplayer_1578432581_10090d07a6_6b0ebc6006_PlaylistManager}.
     *
     * @see #readStatus(ContextWrapper)
     * @see #saveStatus(String, PlaylistStatus)
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(STATUS_KEY, status);
    }

    /**
     * Obtains the last playlist that was loaded or expanded.
     *
     * @return The last playlist that was loaded or expanded. May be <code>null</code> if no playlist
     * has been loaded.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     * In addition to inherited behavior, this method cancels any in-progress playlist load or
     * expansion.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only reads and writes outside SAVING are flagged
        // as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            // Cancel a loading operation optimistically.
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // Cancel an expanding operation optimistically.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, used only when the intent carries no max-age extra.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Do not attempt to load a null or empty filename.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // The load counts as cancelled if the service, the loader or the expander
                    // was cancelled.
                    boolean isCancelled = cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled());

                    if (isCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
	                    	Intent broadcast = new Intent();

	                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	                        // Set before the broadcast, so receivers calling getLastPlaylist() get
	                        // this playlist. Only a successful, uncancelled load replaces it.
	                        lastPlaylist = playlist;

	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                        broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                    	Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
                        // the loader was cancelled or failed without an exception.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Resources resources;
                String[] files, titles, descriptions, trackTypes;
                Playlist playlist = null;
                boolean saveAfter = false;
                String playlistId = null;

                // Work from a local copy so a concurrent setLastPlaylist() cannot change the
                // playlist partway through.
                Playlist storedPlaylist = lastPlaylist;
                if (storedPlaylist != null) {
                	playlistId = storedPlaylist.id;

                	// Callers must supply all four array ids. A missing extra gives 0, which is
                	// not a valid resource id for getStringArray().
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);

                	// An empty filename disables the save. A null filename does not, and
                	// savePlaylist() then reports ERROR_SAVING.
                	saveAfter = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, storedPlaylist.id);
	                } else if (storedPlaylist != null) {
	                	resources = getResources();
	                	if (resources != null) {
	                		// Stored in the field before expanding, so onStartCommand() and
	                		// onDestroy() can cancel it while addTracks() runs.
	                		expander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.title);
	                		if (expander != null) {
	                			files = resources.getStringArray(filesResId);
		                		titles = resources.getStringArray(titlesResId);
		                		descriptions = resources.getStringArray(descriptionsResId);
		                		trackTypes = resources.getStringArray(trackTypesResId);

		                        // Carry the stored playlist's settings over to the expander.
	                			expander.description = storedPlaylist.description;
	                			expander.album = storedPlaylist.album;
	                			expander.genre = storedPlaylist.genre;
	                			expander.artist = storedPlaylist.artist;
	                			expander.artwork = storedPlaylist.artwork;

		                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                		}
	                	}
	                }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);

                        if (playlist != null) {
	                    	Intent broadcast = new Intent();

	                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	                        // The expanded playlist replaces the stored one, so a later
	                        // ACTION_SAVE writes the expanded version.
	                        lastPlaylist = playlist;

	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                        broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfter) {
                        	// Runs in the same intent, so the status moves from EXPANDED to SAVING
                        	// and then to SAVED or ERROR_SAVING.
                        	savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // The playlist could not be expanded. A cancel that came first was
                        // reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a playlist already loaded or set in this process.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again for valid input, or replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand() runs on the main thread, so a cancel takes effect while the worker
            // thread is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the loading operation and immediately stop the service.
                cancelled = true;

                if (loader != null) {
                	loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Always delegated, so every intent, including a cancel, is queued for onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }
}
