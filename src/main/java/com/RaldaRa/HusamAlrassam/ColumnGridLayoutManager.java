/*
 * Grid layout manager that treats the requested span count as a minimum and, when DisplayUtils
 * enables adaptive columns, raises it to fit the RecyclerView's measured width. The manager holds
 * its RecyclerView only weakly, between attach and detach. Attaching triggers a recompute, and if
 * the width is still zero the recompute is deferred to a one-shot global layout listener.
 * Recomputed counts go through the superclass setter, so the stored base count survives every
 * pass.
 */
package com.RaldaRa.HusamAlrassam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached RecyclerView alive; an empty reference makes
     * computeSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Base count from the last setSpanCount call; attach and the layout listener both recompute
     * from it.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(final Context context, final int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(
            final RecyclerView recyclerView,
            final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Cleared so any later recompute falls back to the base count.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);

        // Every recompute starts from this value, and computeSpanCount never returns less than its
        // input. Recomputed counts go to super.setSpanCount, so they do not replace it.
        this.columnCount = spanCount;
    }

    protected final int computeSpanCount(final int columnCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }
        final int parentWidth;
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the layout pass has happened
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView));
            return columnCount;
        }
        parentWidth = recyclerView.getWidth();

        final Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            final int minColumnWidth =
                    DisplayUtils.getMinColumnWidth(context);

            // Target width per column, e.g. a minimum of 400 with 2 columns gives 200.
            final int idealColumnWidth = minColumnWidth / columnCount;

            // Try this count and 8 more, keeping the one whose column width is closest to the ideal
            int smallestDifferenceToIdeal = Integer.MAX_VALUE;
            int spanCount = columnCount;
            int proposedSpanCount;
            int proposedColumnWidth;
            // Example: width 1000, base 2 and ideal 200 give widths 500, 333, 250, 200, 166 with
            // differences 300, 133, 50, 0, 34; the rise at 6 breaks the loop and 5 is kept. An
            // equal difference keeps the smaller count and goes on.
            for (int i = 0; i < 9; i++) {
                proposedSpanCount = columnCount + i;
                proposedColumnWidth = parentWidth / proposedSpanCount;
                final int proposedDifferenceToIdeal =
                        Math.abs(proposedColumnWidth - idealColumnWidth);
                if (proposedDifferenceToIdeal < smallestDifferenceToIdeal) {
                    spanCount = proposedSpanCount;
                    smallestDifferenceToIdeal = proposedDifferenceToIdeal;
                } else if (proposedDifferenceToIdeal > smallestDifferenceToIdeal) {
                    break;
                }
            }

            return spanCount;
        } else {
            return columnCount;
        }
    }

    /**
     * Inner rather than static, so it reads the enclosing manager's columnCount at the moment
     * layout happens.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(final RecyclerView recyclerView) {
            super();

            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener has already removed itself, so each width-zero request leads to exactly
            // one recompute.
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(columnCount));
        }
    }
}
