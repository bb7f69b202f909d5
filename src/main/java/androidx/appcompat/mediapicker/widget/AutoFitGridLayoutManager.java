/*
 * Sizes a grid's column count from a fixed item width. Setting a new positive width marks the
 * count stale. The next layout pass then divides the usable extent by that width before laying out
 * children.
 */
package androidx.appcompat.mediapicker.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitGridLayoutManager extends GridLayoutManager {
    /**
     * Item 宽度
     */
    private int spanWidth;

    /**
     * 是否需要重新计算列数
     */
    private boolean spanDirty = true;

    public AutoFitGridLayoutManager(Context context, int spanWidth) {
        super(context, 1);
        setSpanWidth(spanWidth);
    }

    /**
     * 动态设置 item 宽度
     */
    public void setSpanWidth(int spanWidth) {
        if (spanWidth > 0 && spanWidth != this.spanWidth) {
            this.spanWidth = spanWidth;
            spanDirty = true;
        }
    }

    /**
     * 布局子项前按 item 宽度计算列数
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Usable extent is the size across the scroll direction minus both paddings. For example,
        // a width of 1080 with padding 20 on each side and an item width of 200 gives (1060 - 20)
        // / 200 = 5 columns, and the count is never fewer than 1.
        if (spanDirty && spanWidth > 0) {
            int extent;
            int paddingSize;
            if (getOrientation() == GridLayoutManager.VERTICAL) {
                extent = (getWidth() - getPaddingRight());
                paddingSize = getPaddingLeft();
            } else {
                extent = (getHeight() - getPaddingTop());
                paddingSize = getPaddingBottom();
            }
            setSpanCount(Math.max(1, (extent - paddingSize) / spanWidth));
            spanDirty = false;
        }
        super.onLayoutChildren(recycler, state);
    }
}
