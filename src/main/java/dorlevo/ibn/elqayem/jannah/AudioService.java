package dorlevo.ibn.elqayem.jannah;

/**
 * Keeps the playlist that playback follows, as the playlist managers report it.
 */
public class AudioService {

    private static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
