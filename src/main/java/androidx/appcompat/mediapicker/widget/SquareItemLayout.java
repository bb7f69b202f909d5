/*
 * Frame layout that forces itself and its children into a square whose side is the width offered
 * by the parent.
 */
package androidx.appcompat.mediapicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareItemLayout extends FrameLayout {
    public SquareItemLayout(Context context) {
        this(context, null);
    }

    public SquareItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first measured size only resolves the parent's width, which is zero when the spec
        // is unspecified. super.onMeasure then remeasures with both exact specs set to that width,
        // so a width of 300 with any height yields 300 x 300.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        int childWidthMeasureSpec;
        int childHeightMeasureSpec;

        // 高度与宽度相同，保持正方形
        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);

        super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec);
    }
}
