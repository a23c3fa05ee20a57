package dorlevo.ibn.elqayem.jannah;

final class Audioplayer_1579545076_0cfaad0d2b$18 implements Runnable {

    @Override
    public final void run() {
        // Same fields as the metadata callback, but with every metadata value empty. Here
        // access$5600 runs before the fields are set.
        this$0.removeDialog(3);
        Audioplayer_1579545076_0cfaad0d2b.access$5400(this$0);
        Audioplayer_1579545076_0cfaad0d2b.access$5600(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1579545076_0cfaad0d2b.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1579545076_0cfaad0d2b this$0;
    final AudioItem item;

    Audioplayer_1579545076_0cfaad0d2b$18(Audioplayer_1579545076_0cfaad0d2b activity, AudioItem audioitem) {
        this$0 = activity;
        item = audioitem;
    }
}
