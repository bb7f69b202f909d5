// Stand-in for Google's cameraview library view (com.google.android.cameraview.CameraView, not
// served by any registry). The camera is a device the host does not have: this is a plain view
// with the members the floating camera calls. It keeps the facing and, while started, shows a
// solid colour (one for each facing) in place of the preview.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    private int facing = FACING_BACK;
    private boolean started;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        started = true;
        showPreview();
    }

    public void stop() {
        started = false;
        setBackgroundColor(Color.TRANSPARENT);
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
        if (started) {
            showPreview();
        }
    }

    /**
     * No lens here: nothing to focus.
     */
    public void setAutoFocus(boolean autoFocus) {
    }

    /**
     * No preview frames here, so there is no aspect ratio to fit the bounds to.
     */
    public void setAdjustViewBounds(boolean adjustViewBounds) {
    }

    private void showPreview() {
        setBackgroundColor(facing == FACING_FRONT ? 0xFF5C6BC0 : 0xFF455A64);
    }
}
