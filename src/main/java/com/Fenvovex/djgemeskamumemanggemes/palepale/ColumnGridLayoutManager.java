package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link GridLayoutManager} that adapts its span count to the width of its {@link RecyclerView}.<br>
 * The RecyclerView is only held by a {@link WeakReference} while it is attached
 * ({@link #onAttachedToWindow(RecyclerView)} and
 * {@link #onDetachedFromWindow(RecyclerView, RecyclerView.Recycler)}).
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;
    /** The count given to the constructor, from which every calculation starts. */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    // Picks the span count between spanCount and spanCount + 8 whose column width
    // comes closest to the target column size.
    protected final int calculateSpanCount(int spanCount) {
        int newSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // not attached or already collected
            return newSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // not laid out yet: calculate again after the layout
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // The listener removes itself on its first callback, so each zero-width pass adds
            // exactly one.
            viewTreeObserver.addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (GridUtils.isAdaptiveSpanCount(context)) {
                int gridWidth = recyclerView.getWidth();
                // Example: spanCount 2, a target size of 400 gives 200; with a width of 1000,
                // counts 2 to 5 give diffs 300, 133, 50 and 0. Count 6 gives 34, which is worse
                // than the previous diff, so the loop stops and 5 is used.
                int targetColumnSize = GridUtils.getTargetColumnSize(context)/spanCount;

                int noOfIncrements = 9;
                int minSpanCount = spanCount;
                int minDiff = Integer.MAX_VALUE;
                int prevDiff = Integer.MAX_VALUE;
                // The search covers spanCount to spanCount + 8 and stops once the diff starts
                // growing again.
                for (int i = 0; i < noOfIncrements; ++i) {
                    int testSpanCount = spanCount + i;
                    int newColumnSize = gridWidth /testSpanCount;
                    int diff = Math.abs(newColumnSize - targetColumnSize);
                    if (diff < minDiff) {
                        minDiff = diff;
                        minSpanCount = testSpanCount;
                    } else if (diff > prevDiff) {
                        break;
                    }
                    prevDiff = diff;
                }

                // use the best span count found
                newSpanCount = minSpanCount;
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // limit amount of references to RecyclerView
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The count is recalculated on each attach, starting from the given count, so attaching
        // again at the same width keeps it.
        this.setSpanCount(calculateSpanCount(initialSpanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // limit amount of references to RecyclerView
        recyclerViewRef = new WeakReference<>(null);
    }

    // same as normal implementation but needs to track the span count
    @Override
    public void setSpanCount(int spanCount){
        // The field keeps the current count for subclasses.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Holds a strong reference to the RecyclerView until onGlobalLayout() fires.
         */
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            ViewTreeObserver obs = recyclerView.getViewTreeObserver();
            // removeOnGlobalLayoutListener() only exists from API 16 (Jelly Bean); older devices
            // need the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeGlobalOnLayoutListener(this);
            } else {
                obs.removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Assumes the RecyclerView still uses a GridLayoutManager; when it is this class, the
            // override below also updates the spanCount field.
            layoutManager.setSpanCount(
                    calculateSpanCount(initialSpanCount)
            );
        }
    }


}
