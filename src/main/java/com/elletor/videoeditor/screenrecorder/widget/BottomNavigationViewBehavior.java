/*
 * Keeps a bottom view pinned to the bottom of a CoordinatorLayout and slides it by the same
 * distance the app bar scrolls, in the opposite direction. onLayoutChild sets its top margin at
 * every layout, and onDependentViewChanged applies a translation whenever an AppBarLayout sibling
 * moves.
 */
package com.elletor.videoeditor.screenrecorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<View> {

    public BottomNavigationViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        boolean result = super.onDependentViewChanged(parent, child, dependency);

        // Move the view opposite to the app bar's current offset
        if (dependency instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) lp.getBehavior();
            if (behavior != null) {
                int offset = behavior.getTopAndBottomOffset();
                child.setTranslationY(-offset);
            }
        }
        return result;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        CoordinatorLayout.LayoutParams marginLayoutParams =
                (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // The child is measured before layout, so a 1920 px parent and a 168 px child give a top
        // margin of 1752 px, placing the child flush with the bottom.
        marginLayoutParams.topMargin = parent.getMeasuredHeight() - child.getMeasuredHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }
}
