/*
 * Linear layout manager whose smooth scrolls end with the target item centered in the list. It
 * uses one reusable scroller that measures centers instead of edges and runs at a fixed speed per
 * inch.
 */
package androidx.appcompat.recycler;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 设置 RecyclerView 的 item 滑动时居中显示
 */
public class CenterLinearLayoutManager extends WrapLinearLayoutManager {

    /**
     * Milliseconds per inch for smooth scrolls; zero or less keeps the default of 150.
     */
    private float smoothScrollSpeed = 0f;

    private final CenterSmoothScroller smoothScroller;

    public CenterLinearLayoutManager(Context context) {
        super(context);
        this.smoothScroller = new CenterSmoothScroller(context);
    }

    public CenterLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.smoothScroller = new CenterSmoothScroller(context);
    }

    public CenterLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.smoothScroller = new CenterSmoothScroller(context);
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
        // The same scroller instance is reused for every call, so a running scroll is stopped
        // first.
        if (smoothScroller.isRunning()) {
            recyclerView.stopScroll();
        }
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(this.smoothScroller);
    }

    private class CenterSmoothScroller extends LinearSmoothScroller {

        public CenterSmoothScroller(Context context) {
            super(context);
        }

        /**
         * Ignores snapPreference and returns the box center minus the view center. For example, a
         * box of 0..1000 and a view of 100..300 give 500 - 200 = 300, the shift that centers the
         * view.
         */
        @Override
        public int calculateDtToFit(final int viewStart, final int viewEnd, final int boxStart, final int boxEnd,
                                    final int snapPreference) {
            return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2);
        }

        /**
         * 计算每像素滑动所需时间
         */
        @Override
        protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
            // Milliseconds per inch are divided by the screen dpi, so the default of 150 on a 480
            // dpi screen gives about 0.31 ms per pixel.
            final float millisPerInch = (smoothScrollSpeed > 0) ? smoothScrollSpeed : 150f;
            return millisPerInch / displayMetrics.densityDpi;
        }

        /**
         * Delegates to the enclosing manager, so the scroll direction follows its orientation and
         * reverse layout.
         */
        @Override
        public PointF computeScrollVectorForPosition(final int targetPosition) {
            return CenterLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }
    }
}
