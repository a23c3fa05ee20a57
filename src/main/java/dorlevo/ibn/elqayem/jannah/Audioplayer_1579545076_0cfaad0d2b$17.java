package dorlevo.ibn.elqayem.jannah;

final class Audioplayer_1579545076_0cfaad0d2b$17 implements InfoCallback {

    @Override
    public final void onInfo(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1579545076_0cfaad0d2b.access$5400(this$0);
        this$0.infoTitle = item.title;
        // Null metadata gives empty strings, so the info fields are never null after this
        // callback.
        if(trackmetadata != null) {
            this$0.infoArtist = trackmetadata.artist;
            this$0.infoAlbum = trackmetadata.album;
            this$0.infoGenre = trackmetadata.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always cleared, even when metadata is present.
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1579545076_0cfaad0d2b.access$5100(this$0);
        // Set before showDialog(2) and after access$5100.
        this$0.infoReady = true;
        Audioplayer_1579545076_0cfaad0d2b.access$5600(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1579545076_0cfaad0d2b this$0;
    final AudioItem item;

    Audioplayer_1579545076_0cfaad0d2b$17(Audioplayer_1579545076_0cfaad0d2b activity, AudioItem audioitem) {
        this$0 = activity;
        item = audioitem;
    }
}
