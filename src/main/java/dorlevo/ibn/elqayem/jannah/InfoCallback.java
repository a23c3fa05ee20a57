package dorlevo.ibn.elqayem.jannah;

/**
 * Receives the tags read from a track's file, on the main thread.
 */
public interface InfoCallback {

    void onInfo(TrackMetadata metadata);
}
