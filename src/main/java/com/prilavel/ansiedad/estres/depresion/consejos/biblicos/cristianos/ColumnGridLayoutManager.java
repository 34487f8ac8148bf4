package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that dynamically calculates the number of columns of a
 * RecyclerView into which the grid views are laid out. It tries to keep the
 * column widths the same for on screen orientation.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The span count set through setSpanCount, the starting point of each calculation. The
     * calculated count goes to GridLayoutManager alone.
     */
    protected int spanCount;

    /**
     * The recycler view we are attach too, we will use this to calculate the
     * spanCount.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * spanCount is passed to GridLayoutManager as its initial span count.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculate the span count based on the recycler view width.
     *
     * @param startSpanCount The span count to start the calculation from
     * @return The new spanCount
     */
    protected final int calculateSpanCount(int startSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // There is no reference to a recycler view
            return startSpanCount;
        }

        // The width is 0 until the first layout. The listener repeats the calculation once the
        // view has been measured.
        if (recyclerView.getWidth() == 0) {
            // Trigger of onGlobalLayout to kick off the calculation again
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return startSpanCount; // we can't do the calculation right now
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isColumnFittingEnabled(context)) {
            int width = recyclerView.getWidth();
            // Example: with a base width of 1080 and a starting span of 3, the optimal width is
            // 360. At a width of 1920, spans 3, 4, 5 and 6 give differences of 280, 120, 24 and
            // 40. The difference rises at 6, so 5 is chosen.
            int optimalColumnWidth = DisplayUtils.getBaseWidth(context) / startSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int currentDiff = lastDiff;
            int currentChoice = startSpanCount;
            // Up to nine spans are tried, from startSpanCount to startSpanCount + 8, so the
            // result is never below the starting span. startSpanCount must be above zero, or the
            // division above fails.
            for (int i = 0; i < 9; i++) {
                int currentSpan = i + startSpanCount;
                currentDiff = Math.abs((width / currentSpan) - optimalColumnWidth);
                if (currentDiff < lastDiff) {
                    currentChoice = currentSpan;
                    lastDiff = currentDiff;
                } else if (currentDiff > previousDiff) {
                    // The difference grows again, so the best choice was found
                    break;
                }
                previousDiff = currentDiff;
            }
            return currentChoice;
        } else {
            return startSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With the reference cleared, calculateSpanCount returns its input unchanged until the
        // manager is attached again.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // This field keeps the span a caller set, which is the starting point for later calculations.
        this.spanCount = spanCount;
    }

    /**
     * A layout listener to update the lists spanCount only when it has been
     * laid out so we can get the width of the view to determine the number of
     * columns.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs once per registration even if
                // setSpanCount triggers another layout. removeGlobalOnLayoutListener is the name
                // used before Jelly Bean.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                    calculateSpanCount(spanCount));
        }
    }
}
