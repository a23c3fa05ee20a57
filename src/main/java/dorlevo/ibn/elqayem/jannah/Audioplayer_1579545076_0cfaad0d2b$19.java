package dorlevo.ibn.elqayem.jannah;

import android.widget.Toast;

final class Audioplayer_1579545076_0cfaad0d2b$19 implements Runnable {

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1579545076_0cfaad0d2b this$0;

    Audioplayer_1579545076_0cfaad0d2b$19(Audioplayer_1579545076_0cfaad0d2b activity) {
        this$0 = activity;
    }
}
