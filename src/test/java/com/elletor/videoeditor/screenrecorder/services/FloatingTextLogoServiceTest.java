/*
 * Tests the text and logo watermark overlay. The settings choose what is shown, and
 * setTextAndLogoShown queues the start or the stop of the service. The test builds the service
 * from the queued intent and drags the text. It then checks that the dragged position is saved and
 * that destroy removes the text window.
 */
package com.elletor.videoeditor.screenrecorder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import unnamed.WatermarkPrefs;

@RunWith(RobolectricTestRunner.class)
public class FloatingTextLogoServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first overlay window whose class is exactly type, or null when none is present;
     * getClass() equality means subclasses do not match.
     */
    private static <T extends View> T overlay(Class<T> type) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.getClass() == type) return type.cast(view);
        }
        return null;
    }

    /**
     * Builds and dispatches the event the same way as the recorder test's helper, but is kept
     * private here.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void recordingShowsWhatTheSettingsSayDraggedPositionIsKeptAndStopRemovesIt() {
        WatermarkPrefs.setTextEnabled(app, true);
        WatermarkPrefs.setTextScreen(app, "Rec");
        WatermarkPrefs.setLogoEnabled(app, false);
        ShadowSettings.setCanDrawOverlays(true);

        FloatingTextLogoService.setTextAndLogoShown(app, true);
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals("SHOW_TEXT_AND_LOGO", show.getAction());
        ServiceController<FloatingTextLogoService> controller = Robolectric.buildService(FloatingTextLogoService.class, show).create().startCommand(0, 1);
        TextView text = overlay(TextView.class);
        // The text window shows the text stored in the settings.
        assertEquals("Rec", text.getText().toString());
        // With the logo switched off in the settings, no ImageView window is added.
        assertNull(overlay(ImageView.class));

        touch(text, MotionEvent.ACTION_DOWN, 100, 100);
        touch(text, MotionEvent.ACTION_MOVE, 130, 150);
        touch(text, MotionEvent.ACTION_UP, 130, 150);
        // The drag moves 30 px right and 50 px down from the down point, and the saved text
        // location is that same offset, (30, 50).
        assertEquals(new Point(30, 50), WatermarkPrefs.getTextLocation(app));

        FloatingTextLogoService.setTextAndLogoShown(app, false);
        // Turning the overlay off requests a service stop, which Robolectric only records, so the
        // test destroys the service itself next.
        assertEquals(FloatingTextLogoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // After destroy, no TextView window remains.
        assertNull(overlay(TextView.class));
    }
}
