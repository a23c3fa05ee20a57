/*
 * The player screen lists the playlist's tracks and connects them to the audio cache. At start it
 * registers for the playlist manager's broadcasts, binds AudioCacheService and asks the manager to
 * load PLAYLIST_FILE; when no saved playlist exists it creates one and starts an expand, and that
 * broadcast then fills the list. A tap asks the bound cache service to download the track's URL. A
 * long press shows dialog 3 and runs a TrackInfoLookup; a result reads the cached file's tags in
 * the background, then TagsCallback or ShowEmptyTags fill the info fields, set infoReady and show
 * dialog 2.
 */
package dorlevo.ibn.elqayem.jannah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap downloads a track into the audio
 * cache; a long press shows the track's info (dialog 3 while it is looked up, then dialog 2).
 */
public class Audioplayer_1579545076_0cfaad0d2b extends Activity {

    /**
     * The file the playlist manager saves the playlist to and loads it from.
     */
    static final String PLAYLIST_FILE = "playlist";

    /**
     * The audio cache's file, so downloads are kept from one start to the next.
     */
    static final String CACHE_FILE = "audio_cache";

    // The error of the last track info lookup, and the track info that dialog 2 shows
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Gates dialog 2: onCreateDialog builds the info dialog only while this is true, and otherwise
     * falls through to the superclass.
     */
    boolean infoReady;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private AudioCacheService cacheService;
    /**
     * The running lookup; set in showTrackInfo and cleared by endLookup on every path that
     * finishes one.
     */
    private TrackInfoLookup trackInfoLookup;

    /**
     * Lists the tracks once the playlist is loaded or expanded; expands it when there is none.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter holds three actions, so anything but PLAYLIST_NOT_LOADED is
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED, and either one refreshes the list from the
            // manager's current playlist.
            if ((Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the service's binder is a ServiceBinder<AudioCacheService>; each connect,
            // including one after a disconnect, points the service at CACHE_FILE again.
            cacheService = ((ServiceBinder<AudioCacheService>) service).getService();
            cacheService.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the next connect, taps do nothing and a lookup is built with a null service.
            cacheService = null;
        }
    };

    /**
     * One cell per track, showing its title.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cell layout's root must be a TextView, because onBindViewHolder casts itemView
            // to one.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.player_track, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The listeners capture this item, and each bind replaces them, so a recycled cell
            // acts on its new track.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        final RecyclerView trackList = (RecyclerView) findViewById(R.id.tracks);
        // Three columns, laid out by the app's ColumnGridLayoutManager.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        trackList.setAdapter(trackAdapter);

        final String prefix = Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts below, so the manager's answer can't arrive before
        // anyone listens; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding is asynchronous: cacheService stays null until onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // While the track info is looked up
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Activity keeps a built dialog per id, so dialog 2 would keep its first text;
        // resetInfoDialog removes it so this branch runs again with the new fields.
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private void showTracks() {
        // Cleared first, so a null playlist leaves an empty grid rather than the old tracks.
        tracks.clear();
        final Playlist playlist = Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * No saved playlist: a new one, expanded from the app's track arrays and saved.
     */
    private void expandPlaylist() {
        // The new, empty playlist becomes current before the expand starts; the expand gets the
        // four track arrays by resource id, together with the file to save to.
        Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        startService(Audioplayer_1579545076_0cfaad0d2b_PlaylistManager.createExpandIntent(this, PLAYLIST_FILE,
                R.array.track_urls, R.array.track_titles, R.array.track_descriptions, R.array.track_types));
    }

    private void downloadTrack(AudioItem item) {
        if (cacheService != null) {
            // A tap made before the service connects is dropped, not queued.
            cacheService.downloadFile(item.path);
        }
    }

    /**
     * Looks the track up in the audio cache; a track that isn't there ends with a toast.
     */
    private void showTrackInfo(AudioItem item) {
        // Cleared so that the check below sees only a message from this lookup.
        errorMessage = null;
        showDialog(3);
        trackInfoLookup = new TrackInfoLookup(cacheService, new TrackInfoListener(this, item));
        trackInfoLookup.lookup(item.path);
        // Only a message delivered while lookup is still running is seen here; in that case the
        // lookup ends with a toast and no info dialog.
        if (errorMessage != null) {
            endLookup();
            new ShowLookupError(this).run();
        }
    }

    /**
     * Reads the tags of the track's cached file off the main thread, then shows them; tags that
     * can't be read show as empty.
     */
    private void readTags(final AudioItem item, final TrackInfo trackInfo) {
        new AsyncTask<Void, Void, TrackMetadata>() {
            @Override
            protected TrackMetadata doInBackground(Void... params) {
                // Any exception from opening or reading the file, including a missing file, makes
                // the result null, and onPostExecute then shows the dialog with empty tags.
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(trackInfo.file.getAbsolutePath());
                    final TrackMetadata metadata = new TrackMetadata(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    retriever.release();
                    return metadata;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackMetadata metadata) {
                // Runs on the main thread, where dialogs must be shown and removed.
                if (metadata != null) {
                    new TagsCallback(Audioplayer_1579545076_0cfaad0d2b.this, item).onInfo(metadata);
                } else {
                    new ShowEmptyTags(Audioplayer_1579545076_0cfaad0d2b.this, item).run();
                }
            }
        }.execute();
    }

    /**
     * The retriever gives null for a tag the file lacks; the dialog shows it empty.
     */
    private void fillEmptyInfo() {
        // getString formats a null as the text "null", so a track with no album tag would read
        // "null" in dialog 2; each null field becomes "" instead.
        infoTitle = infoTitle != null ? infoTitle : "";
        infoArtist = infoArtist != null ? infoArtist : "";
        infoAlbum = infoAlbum != null ? infoAlbum : "";
        infoGenre = infoGenre != null ? infoGenre : "";
        infoComment = infoComment != null ? infoComment : "";
        infoPath = infoPath != null ? infoPath : "";
    }

    /**
     * Drops the last info dialog, so that dialog 2 is built anew from the new fields.
     */
    private void resetInfoDialog() {
        // Cleared before removeDialog, so the dialog can't be rebuilt from the old fields while
        // the new ones are being set.
        infoReady = false;
        removeDialog(2);
    }

    private void endLookup() {
        trackInfoLookup = null;
    }

    private static final class TrackInfoListener implements TrackInfoLookup.ResultListener {

        @Override
        public final void onMessage(String message, int code) {
            // Only the -3 and -1 result codes keep their message.
            switch(code) {
            case -3:
            case -1:
                // Any other code leaves errorMessage null, so showTrackInfo doesn't end the
                // lookup.
                activity.errorMessage = message;
                break;
            }
        }

        @Override
        public final void onResult(TrackInfo trackInfo) {
            // Only starts the background read; dialog 3 stays up until TagsCallback or
            // ShowEmptyTags removes it.
            activity.readTags(item, trackInfo);
        }

        final Audioplayer_1579545076_0cfaad0d2b activity;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1579545076_0cfaad0d2b activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    private static final class TagsCallback implements InfoCallback {

        @Override
        public final void onInfo(TrackMetadata metadata) {
            // First the progress dialog goes, then the old info dialog, and only then are the new
            // fields set.
            activity.removeDialog(3);
            activity.resetInfoDialog();
            activity.infoTitle = item.title;
            if(metadata != null) {
                activity.infoArtist = metadata.artist;
                activity.infoAlbum = metadata.album;
                activity.infoGenre = metadata.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoPath = item.path;
            // The retriever gives null for any tag the file lacks, so artist, album or genre may
            // still be null here.
            activity.fillEmptyInfo();
            // Set before showDialog(2) and after fillEmptyInfo.
            activity.infoReady = true;
            activity.endLookup();
            activity.showDialog(2);
        }

        final Audioplayer_1579545076_0cfaad0d2b activity;
        final AudioItem item;

        TagsCallback(Audioplayer_1579545076_0cfaad0d2b activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    private static final class ShowEmptyTags implements Runnable {

        @Override
        public final void run() {
            // Same fields as the metadata callback, but with every metadata value empty. Here
            // endLookup runs before the fields are set.
            activity.removeDialog(3);
            activity.resetInfoDialog();
            activity.endLookup();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            // The track's URL, as in TagsCallback, not the cached file's path.
            activity.infoPath = item.path;
            activity.fillEmptyInfo();
            activity.infoReady = true;
            activity.showDialog(2);
        }

        final Audioplayer_1579545076_0cfaad0d2b activity;
        final AudioItem item;

        ShowEmptyTags(Audioplayer_1579545076_0cfaad0d2b activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    private static final class ShowLookupError implements Runnable {

        @Override
        public final void run() {
            activity.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1579545076_0cfaad0d2b activity;

        ShowLookupError(Audioplayer_1579545076_0cfaad0d2b activity) {
            this.activity = activity;
        }
    }
}
