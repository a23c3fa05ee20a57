package dorlevo.ibn.elqayem.jannah;

final class Audioplayer_1579545076_0cfaad0d2b$16 implements TrackInfoLookup.ResultListener {

    @Override
    public final void onMessage(String message, int code) {
        // Only the -3 and -1 result codes keep their message.
        switch(code) {
        case -3:
        case -1:
            this$0.errorMessage = message;
            break;
        }
    }

    @Override
    public final void onResult(TrackInfo trackinfo) {
        // The item captured at construction is passed along with the result.
        Audioplayer_1579545076_0cfaad0d2b.access$3300(this$0, item, trackinfo);
    }

    final Audioplayer_1579545076_0cfaad0d2b this$0;
    final AudioItem item;

    Audioplayer_1579545076_0cfaad0d2b$16(Audioplayer_1579545076_0cfaad0d2b activity, AudioItem audioitem) {
        this$0 = activity;
        item = audioitem;
    }
}
