package dorlevo.ibn.elqayem.jannah;

import java.io.File;

/**
 * A track found in the audio cache: its downloaded file.
 */
public class TrackInfo {

    public final File file;

    public TrackInfo(File file) {
        this.file = file;
    }
}
