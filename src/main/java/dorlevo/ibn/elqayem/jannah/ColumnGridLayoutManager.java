package dorlevo.ibn.elqayem.jannah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adjusts the span count of GridLayoutManager so that the cell width comes as close as possible
 * to a reference cell width.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Weak, so the layout manager does not keep a detached RecyclerView alive.
   */
  protected WeakReference<RecyclerView> recyclerViewRef;

  /**
   * Mirrors the last span count set, because recalculation starts from it.
   */
  protected int spanCount;

  /**
   * The count given at construction. The reference cell width comes from it.
   */
  protected final int initialSpanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    initialSpanCount = spanCount;
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  /**
   * Returns the current count unchanged until the view has a width. With width 0 it defers the
   * work to the next global layout.
   */
  protected final int calculateSpanCount(int currentSpanCount) {
    int result = currentSpanCount;
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      result = currentSpanCount;
    } else if (recyclerView.getWidth() == 0) {
      ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
      viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      result = currentSpanCount;
    } else {
      Context context = recyclerView.getContext();
      if (DisplayUtils.shouldFitColumns(context)) {
        // The initial count must be nonzero. Example: screen 1080, count 3, requested 360. In a
        // 1440-wide view, 3 gives 480 (diff 120), 4 gives 360 (diff 0), 5 gives 288 (diff 72) and
        // the loop breaks, so the result is 4. The count can only grow, never drop below the
        // current one.
        int requestedCellWidth = DisplayUtils.getScreenWidth(context) / initialSpanCount;
        int actualCellWidth;
        int bestCellWidthDiff = Integer.MAX_VALUE;
        result = currentSpanCount;
        // Try up to nine span counts, starting with the current one.
        for (int n = 0; n < 9; n++) {
          actualCellWidth = recyclerView.getWidth() / (currentSpanCount + n);
          int cellWidthDiff = Math.abs(actualCellWidth - requestedCellWidth);
          // On an equal diff the loop neither updates nor stops.
          if (cellWidthDiff < bestCellWidthDiff) {
            bestCellWidthDiff = cellWidthDiff;
            result = currentSpanCount + n;
          } else if (cellWidthDiff > bestCellWidthDiff) {
            // The diffs have started to grow again, so we've bottomed out.
            break;
          }
        }
      } else {
        result = currentSpanCount;
      }
    }
    return result;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    this.setSpanCount(calculateSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  /**
   * One-shot listener. It removes itself before resetting the span count so the layout that
   * follows does not run it again.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
      // removeOnGlobalLayoutListener exists only from API 16, hence the older name below it.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        viewTreeObserver.removeGlobalOnLayoutListener(this);
      } else {
        viewTreeObserver.removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
    }
  }
}
