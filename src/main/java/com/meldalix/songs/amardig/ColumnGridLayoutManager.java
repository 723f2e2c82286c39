package com.meldalix.songs.amardig;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that uses a column width hint to calculate its span count,
 * allowing it to scale between different screen sizes and configurations.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive. It is empty until
     * onAttachedToWindow.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * The span count given to the constructor, used as the portrait base for recomputing.
     */
    protected final int defaultSpanCount;

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context Current context, will be used to access resources.
     * @param defaultSpanCount The default span count to use to begin the layout, if the hint
     *                         cannot be computed.
     */
    public ColumnGridLayoutManager(Context context, int defaultSpanCount) {
        super(context, defaultSpanCount);
        this.defaultSpanCount = defaultSpanCount;
    }

    /**
     * Returns the span count to use for this grid.
     * Takes into account the column width hint and the dimensions of the grid, to come up with
     * a reasonable span count for given dimensions.
     *
     * @param defaultSpanCount Value to use for the span count in case of an error.
     * @return Span count to use for the grid. Will default to the defaultSpanCount when dimensions
     *         of the grid are not yet known.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLandscape(context)) {
            int width = recyclerView.getWidth();
            // column width the default span count gives in portrait
            int portraitColumnWidthHint = ScreenUtils.getPortraitWidth(context) / defaultSpanCount;
            int spanCount = defaultSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            // Example: a landscape width of 1920 gives 960, 640, 480, 384 for 2 to 5 spans, with
            // diffs 420, 100, 60, 156. The search stops at 5 and picks 4. Ties keep the smaller
            // count. At most defaultSpanCount + 8 is tried.
            for (int incr = 0; incr < 9; incr++) {
                int tempSpanCount = defaultSpanCount + incr;
                int columnWidth = width / tempSpanCount;
                int diff = Math.abs(columnWidth - portraitColumnWidthHint);
                if (diff < lastDiff) {
                    spanCount = tempSpanCount;
                    lastDiff = diff;
                } else if (diff > lastDiff) {
                    break; // diff from portraitColumnWidthHint is growing again, done
                }
            }
            return spanCount;
        } else {
            recyclerView.getWidth();
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }



    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so that computeSpanCount falls back to the default after detaching.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. Removing first makes this
            // listener run a single time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }


}
