/*
 * Starts the player activity under Robolectric with native graphics, prints the text of every row
 * the tracks list shows, and saves the drawn window as a PNG. The Host is created before the
 * activity and settled before anything is read from the screen.
 */
package dorlevo.ibn.elqayem.jannah;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches the player screen in its host, prints the tracks it lists
 * and writes a screenshot to target/screen.png. Run with the stand-in audio host running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audioplayer_1579545076_0cfaad0d2b activity = Robolectric.buildActivity(Audioplayer_1579545076_0cfaad0d2b.class).setup().get();
        host.settle();

        RecyclerView list = activity.findViewById(R.id.tracks);
        // Only rows the RecyclerView has laid out as children are printed; each row is cast to
        // TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track: " + ((TextView) list.getChildAt(i)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view is drawn into an ARGB bitmap of its own size, so the image shows the
        // whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
