/*
 * Grid layout manager that, on large screens, raises the span count a caller sets until the
 * columns come close to a target width derived from the thumbnail size. It keeps the caller's raw
 * count in a field, holds the attached RecyclerView weakly, and recomputes the applied count on
 * attach. If the view has no width yet, it waits for the next global layout and recomputes then.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<RecyclerView>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {

        super(context, spanCount);
    }

    /**
     * Example: raw 2, thumbnail 400 and width 1000 give a target of 200; trials 2 to 6 give column
     * widths 500, 333, 250, 200 and 166 with deltas 300, 133, 50, 0 and 34, so the search stops at
     * 6 and returns 5. Detached views and views that are not on large screens keep the raw count.
     */
    protected final int computeSpanCount(int rawSpanCount) {

        final RecyclerView recycler = this.recyclerRef.get();

        if (null == recycler) {
            return rawSpanCount;
        }

        // A zero width means layout has not happened yet; each call in this state adds another
        // one-shot SpanCountUpdater.
        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().
                    addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
            return rawSpanCount;
        }

        final Context context = recycler.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            // The target column width is the thumbnail size divided by the raw span count

            int recyclerWidth = recycler.getWidth();
            int thumbnailSize = DisplayUtils.getThumbnailSize(context);

            int targetColumnWidth = thumbnailSize / rawSpanCount;
            int targetDelta = Integer.MAX_VALUE;
            int finalSpanCount = rawSpanCount;
            int delta = Integer.MAX_VALUE;

            // Try between raw and raw + 8
            for (int spanCountIncrement = 0; spanCountIncrement < 9; spanCountIncrement++) {
                int trialSpanCount = rawSpanCount + spanCountIncrement;
                int trialColumnWidth = recyclerWidth / trialSpanCount;

                delta = Math.abs(trialColumnWidth - targetColumnWidth);

                // Start converging, then stop once it becomes worse. On a tie the
                // smaller span count is kept.

                if (delta < targetDelta) {
                    finalSpanCount = trialSpanCount;
                    targetDelta = delta;
                } else if (delta > targetDelta) {
                    break;
                }
            }

            return finalSpanCount;
        }

        return rawSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);

        // Held weakly so this manager does not keep a view alive, and cleared again on detach.
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);

        // Calls the superclass setter so the field keeps the raw count rather than the computed
        // one.
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);

        // Recorded so later recomputations start from the raw count a caller set, not from one
        // computed from it.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {

            super();

            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // Removes itself first so it runs once per registration; the removal method was
            // renamed at Jelly Bean, hence the two calls.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            }

            // If the width is still zero here, computeSpanCount registers a fresh updater and the
            // raw count is applied again until the next layout.
            ColumnGridLayoutManager.super.setSpanCount(
                    ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
