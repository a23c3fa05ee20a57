package dorlevo.ibn.elqayem.jannah;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size and the display settings the app ships.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The screen's width in portrait, in pixels: the shorter side of the display.
     */
    public static int getScreenWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Whether grids fit their column count to the view's width (R.bool.fit_columns).
     */
    public static boolean shouldFitColumns(Context context) {
        return context.getResources().getBoolean(R.bool.fit_columns);
    }
}
