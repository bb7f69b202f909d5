/*
 * Adds to the framework's no-op gesture listener an onUp hook that returns false.
 */
package com.elletor.videoeditor.screenrecorder.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureAdapter extends GestureDetector.SimpleOnGestureListener {

    public boolean onUp(MotionEvent e) { return false; }
}
