/*
 * Checks both screenshot entry points: a click on the quick service and a tap on the floating ball
 * each start the screenshot activity with the take-screenshot action. The floating test then drags
 * the ball onto the trash window's close icon and expects the feature to turn off. It expects one
 * EncodeOptions event, caught by this test class as a subscriber, the preference cleared, and the
 * service stopped by itself. Events count only between register and unregister, so the earlier tap
 * adds none.
 */
package com.elletor.videoeditor.screenrecorder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.ScreenshotActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.EncodeOptions;
import unnamed.RecordPrefs;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onToggle while this test object is registered on the default event bus.
     */
    private final List<EncodeOptions> events = new ArrayList<>();

    @Subscribe
    public void onToggle(EncodeOptions event) {
        events.add(event);
    }

    private static void assertTakeScreenshot(Intent intent) {
        assertEquals(ScreenshotActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.elletor.videoeditor.screenrecorder.TAKE_SCREENSHOT", intent.getAction());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Unlike the other touch helpers, this one does not recycle the event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void tileClickTakesScreenshot() {
        // onClick is called directly on the created service, with no system binding involved.
        Robolectric.buildService(QuickScreenShotService.class).create().get().onClick();
        assertTakeScreenshot(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ballTapTakesScreenshotAndDragToTrashTurnsItOff() {
        ShadowSettings.setCanDrawOverlays(true);
        RecordPrefs.setFloatingScreenshot(app, true);
        FloatingScreenshotService.setVisible(app, true);
        Intent show = shadowOf(app).getNextStartedService();
        FloatingScreenshotService service = Robolectric.buildService(FloatingScreenshotService.class, show).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The service adds exactly two windows: the ball first, then the trash, which stays hidden
        // until a drag.
        assertEquals(2, views.size());
        View ball = views.get(0);
        View trash = views.get(1);
        assertEquals(View.GONE, trash.getVisibility());

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_UP, 10, 10);
        assertTakeScreenshot(shadowOf(app).getNextStartedActivity());

        EventBus.getDefault().register(this);
        // Lets pending main looper work finish before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] close = new int[2];
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // Three moves with a 300 ms idle after each, reading the icon and ball positions again on
        // every pass, because either window can shift during the drag.
        for (int i = 0; i < 3; i++) {
            trash.findViewById(R.id.img_close).getLocationOnScreen(close);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
            // Converts the close icon's screen position to ball-local coordinates: the ball window
            // sits at params.x, params.y, and the down point was 10, 10 inside it. For example, an
            // icon at 200, 700 with the ball at 0, 100 gives a move to 210, 610.
            touch(ball, MotionEvent.ACTION_MOVE, 10 + close[0] - params.x, 10 + close[1] - params.y);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertEquals(View.VISIBLE, trash.getVisibility());
        touch(ball, MotionEvent.ACTION_UP, 0, 0);
        // One second lets the drop handling finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EventBus.getDefault().unregister(this);
        assertEquals(1, events.size());
        // Turning the ball off posts quality 2.
        assertEquals(2, events.get(0).getQuality());
        assertFalse(RecordPrefs.isFloatingScreenshot(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
