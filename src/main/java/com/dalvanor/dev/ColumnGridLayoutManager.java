package com.dalvanor.dev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, once attached to a RecyclerView, picks a span count
 * whose column width comes closest to a reference column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps the layout manager from holding a detached RecyclerView alive. It is
     * reset to empty on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
                                                                                new WeakReference<RecyclerView>(null);

    /**
     * This field has no initializer, so a value stored by setSpanCount while the superclass
     * constructor runs is not overwritten.
     */
    protected int spanCount;

    /** The span count given to the constructor, which each computation starts from. */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int span) {
        super(context, span);
        baseSpanCount = span;
    }

    /**
     * spanCountPass must be positive, because it is a divisor. It is returned unchanged when there
     * is no view, no width yet, or the grid is not adaptive.
     */
    protected final int computeSpanCount(int spanCountPass) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null )
            return spanCountPass;

        // Each listener removes itself after one layout, so repeated calls before layout do not
        // pile up.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; compute again once the layout is done.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCountPass;
        }

        Context context = recyclerView.getContext();
        if ( DisplayUtils.isAdaptiveGrid(context) ) {
            // Only counts of spanCountPass or more are tried. Example: reference width 1200 and
            // spanCountPass 3 give targetWidth 400. With w 1700, the columns are 566 (diff 166),
            // 425 (diff 25), then 340 (diff 60), where the loop stops; the result is 4.
            int w = recyclerView.getWidth(),
                    targetWidth = DisplayUtils.getReferenceWidth(context) / spanCountPass,
                    minDiff = Integer.MAX_VALUE, columnWidth, prevDiff = Integer.MAX_VALUE,
                    span, best = spanCountPass;

            // Try up to 9 larger span counts and stop once the difference grows again.
            for ( int i = 0; i < 9; i++ ) {
                span = spanCountPass + i;
                columnWidth = w / span;
                int diff = Math.abs(columnWidth - targetWidth);
                if ( diff < minDiff ) {
                    minDiff = diff;
                    best = span;
                }else if ( diff > prevDiff ) {
                    break;
                }
                prevDiff = diff;
            }
            return best;
        }
        return spanCountPass;
    }

    /**
     * Called when the layout manager is attached to the given RecyclerView.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // Starts from the base count, so reattaching makes the same choice for the same width.
        setSpanCount(computeSpanCount(baseSpanCount));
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
     * Recomputes the span count once the RecyclerView has been laid out, then removes itself.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from JELLY_BEAN on; earlier versions need
            // the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener is removed first, so the layout triggered by setSpanCount does not run
            // it again. The cast requires the view to still use a GridLayoutManager.
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(baseSpanCount));
        }

    }

}
