// Stand-in for the ad library's ad container (also named androidx.appsupport.madnetwork.widget
// .FrameAdLayout in the app's code): a frame holding a template view (house ad / placeholder) and
// a monetize view (the network ad). No ad fills, so both stay empty; o() collapses the container.
package androidx.appcompat.mad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FrameAdLayout extends FrameLayout {

    private final FrameLayout templateView;
    private final FrameLayout monetizeView;

    public FrameAdLayout(Context context) {
        this(context, null);
    }

    public FrameAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        templateView = new FrameLayout(context);
        monetizeView = new FrameLayout(context);
        addView(templateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(monetizeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ViewGroup getTemplateView() {
        return templateView;
    }

    public ViewGroup getMonetizeView() {
        return monetizeView;
    }

    public void setDefaultShimmerTimeout() {
    }

    public void o() {
        setVisibility(GONE);
    }
}
