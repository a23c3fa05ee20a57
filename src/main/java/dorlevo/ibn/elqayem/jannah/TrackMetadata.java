package dorlevo.ibn.elqayem.jannah;

/**
 * The tags read from a track's file; a tag the file lacks is null.
 */
public class TrackMetadata {

    public String artist;
    public String album;
    public String genre;

    public TrackMetadata(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
