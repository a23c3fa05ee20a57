/*
 * Holds a playlist's fields and its tracks, with two helpers that produce one. PlaylistFile stores
 * or loads a playlist in an app-private file as a timestamp, seven strings and a counted list of
 * four-string tracks. It tracks its progress in a volatile LoadState that another thread can set
 * to CANCELLED. PlaylistExpander gathers tracks from parallel string arrays and builds the
 * playlist, using the same LoadState values. A PlaylistFile made with the no-argument constructor
 * has no playlist until a read succeeds, so write needs the other constructor or a prior
 * successful read.
 */
package dorlevo.ibn.elqayem.jannah;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public String genre;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, the app's file of a given name: the time of
     * writing, the playlist's fields, then its tracks. Setting state to CANCELLED stops a read.
     */
    public static class PlaylistFile {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because a cancel is set from another thread while read loops; start and fail
         * never overwrite CANCELLED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist read was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void read(Context context, String filename) throws IOException {
            start();
            final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                final long time = in.readLong();
                // Read order must match write: timestamp, then id, title, description, album,
                // artist, artwork and genre.
                final Playlist result = new Playlist(in.readUTF(), in.readUTF());
                result.description = in.readUTF();
                result.album = in.readUTF();
                result.artist = in.readUTF();
                result.artwork = in.readUTF();
                result.genre = in.readUTF();
                final int count = in.readInt();
                // A negative count reads no tracks; a cancel stops the loop before the next track.
                for (int i = 0; i < count && state != LoadState.CANCELLED; i++) {
                    result.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // A cancelled read leaves playlist and timestamp as they were and keeps the state
                // CANCELLED.
                if (state != LoadState.CANCELLED) {
                    timestamp = time;
                    playlist = result;
                    state = LoadState.DONE;
                }
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist with the time of writing as its timestamp.
         */
        public void write(Context context, String filename) throws IOException {
            start();
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                // Null fields are stored as empty strings, so a round trip turns a null
                // description into "".
                final String[] fields = {playlist.id, playlist.title, playlist.description, playlist.album, playlist.artist, playlist.artwork, playlist.genre};
                for (String field : fields) {
                    writeString(out, field);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.title);
                    writeString(out, item.path);
                    writeString(out, item.description);
                    // The per-track order title, path, description, trackType matches the
                    // AudioItem constructor arguments that read passes back.
                    writeString(out, item.trackType);
                }
                out.flush();
                state = LoadState.DONE;
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                out.close();
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeUTF(value != null ? value : "");
        }

        private void start() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.RUNNING;
            }
        }

        private void fail() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.FAILED;
            }
        }

        /**
         * The playlist that was read, or null when none was.
         */
        public Playlist toPlaylist(Context context) {
            // The context is not used. Returns the playlist given to the constructor or the last
            // one read successfully, otherwise null.
            return playlist;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist of the given id and title from string arrays, one track per entry.
     */
    public static class PlaylistExpander {

        public String description;
        public String album;
        public String artist;
        public String artwork;
        public String genre;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of files; an entry missing from another array is empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a cancelled expander stays cancelled.
            if (state == PlaylistFile.LoadState.PENDING) {
                state = PlaylistFile.LoadState.RUNNING;
            }
            // Every array must be non-null. The track count follows files: with three files and
            // two titles, the third track's title is "".
            for (int i = 0; i < files.length && state != PlaylistFile.LoadState.CANCELLED; i++) {
                tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * The playlist with the tracks added, or null once cancelled.
         */
        public Playlist build() {
            // Once cancelled, build always returns null, even if tracks were added before the
            // cancel.
            if (state == PlaylistFile.LoadState.CANCELLED) {
                return null;
            }
            final Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.genre = genre;
            // The tracks are copied into the new playlist's own list, so later addTracks calls do
            // not change an already built playlist.
            playlist.tracks.addAll(tracks);
            state = PlaylistFile.LoadState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }
    }
}
