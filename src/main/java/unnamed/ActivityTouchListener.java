/*
 * Feeds every touch event to a GestureDetector and reports back whatever the detector returns. A
 * tap reaches handleTouch only once the detector confirms it is a single tap.
 */
package unnamed;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that hands only single taps to handleTouch; drags and other events pass through.
 */
public class ActivityTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public ActivityTouchListener(Activity activity) {
        detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector tracking the gesture, so a later tap
                // can still be confirmed.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap window passes, so a double tap never reaches
                // handleTouch.
                return handleTouch(e);
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * Hook meant for subclasses to override. The default consumes the tap and does nothing with
     * it.
     */
    public boolean handleTouch(MotionEvent event) {
        return true;
    }
}
