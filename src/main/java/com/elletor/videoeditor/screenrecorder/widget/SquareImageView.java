/*
 * Measures an image view as a square whose side is the width it is offered. getDefaultSize returns
 * the spec's size for exact or at-most specs and 0 for unspecified ones. For example, a 300 px
 * exact width and a 500 px at-most height measure as 300 by 300, and an unspecified width measures
 * as 0 by 0.
 */
package com.elletor.videoeditor.screenrecorder.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Use the measured width for both dimensions to stay square
        int squareSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        super.onMeasure(squareSpec, squareSpec);
    }
}
