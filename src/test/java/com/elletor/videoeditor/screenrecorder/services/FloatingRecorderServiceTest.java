/*
 * Tests the floating recorder bubble and provides touch, idle and window helpers that the other
 * overlay tests reuse. Setting up the main activity queues the bubble service start.
 * startFromMainScreen finds that intent, creates the service and records the window count before
 * it runs the start command, so each test checks only the windows the command adds. Touches go as
 * raw MotionEvents to a window's root view, and the paused main looper is advanced by hand so menu
 * and snap animations finish. The tests cover the menu's two actions, the bubble's response to
 * recorder time events, and edge snapping, including the saved position reused by a fresh service.
 */
package com.elletor.videoeditor.screenrecorder.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;
import com.elletor.videoeditor.screenrecorder.activity.OverlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import unnamed.EventBusUtils;
import unnamed.RecordPrefs;
import unnamed.TimeRange;

@RunWith(RobolectricTestRunner.class)
public class FloatingRecorderServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Window count after create and before startCommand, set by startFromMainScreen.
     */
    private int windowsBefore;

    @Before
    public void grantOverlay() {
        // Runs before every test so the overlay permission check reports granted.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Builds a one-pointer event at view-local coordinates, with no meta state and the current
     * uptime as both down time and event time. The event is recycled back to the pool after
     * dispatch. The camera service test uses this helper too.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Robolectric's main looper is paused, so delayed posts and animations run only when its clock
     * is advanced here.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns every view added through the window manager, in the order added, including windows
     * from earlier in the same test.
     */
    static List<View> windows(Context service) {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Pops queued service intents until one names the given class. Intents skipped on the way are
     * used up, and null means no match remained.
     */
    private Intent nextServiceIntent(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The main screen starts the bubble (preference on by default); the bubble adds its windows. */
    private ServiceController<FloatingRecorderService> startFromMainScreen() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = nextServiceIntent(FloatingRecorderService.class);
        assertNotNull(start);
        ServiceController<FloatingRecorderService> controller = Robolectric.buildService(FloatingRecorderService.class, start).create();
        // Counted here so the later checks see only the windows added by the start command.
        windowsBefore = windows(controller.get()).size();
        return controller.startCommand(0, 1);
    }

    /**
     * Searches the windows in add order and returns the first view with the id, or null.
     */
    private static View find(List<View> windows, int id) {
        for (View window : windows) {
            View view = window.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void appStartShowsBubbleAndMenuTapsOpenTheirScreens() {
        FloatingRecorderService service = startFromMainScreen().get();
        List<View> windows = windows(service);
        // dim overlay, menu, bubble, trash
        assertEquals(windowsBefore + 4, windows.size());
        // getRootView reaches the window's top view, which carries the WindowManager layout params
        // and receives the touches.
        View bubble = find(windows, R.id.btn_floating).getRootView();
        View menu = find(windows, R.id.btn_record).getRootView();

        // A down and an up at the same point with no move count as a tap, which opens the menu;
        // the 300 ms idle lets it show.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 300);
        touch(bubble, MotionEvent.ACTION_UP, 10, 300);
        idle(300);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.findViewById(R.id.btn_record).performClick();
        idle(300);
        Intent record = shadowOf(app).getNextStartedActivity();
        assertEquals(OverlayActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("com.elletor.videoeditor.screenrecorder.START_RECORDER", record.getAction());
        assertEquals(View.GONE, menu.getVisibility());

        // The menu hides after each choice, so the bubble must be tapped again before the home
        // button.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 300);
        touch(bubble, MotionEvent.ACTION_UP, 10, 300);
        idle(300);
        menu.findViewById(R.id.btn_home).performClick();
        idle(300);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("com.elletor.videoeditor.screenrecorder.TAB_VIDEO", home.getAction());
    }

    @Test
    public void bubbleFollowsRecorderState() {
        FloatingRecorderService service = startFromMainScreen().get();
        List<View> windows = windows(service);
        View timer = find(windows, R.id.text_estimate);
        View button = find(windows, R.id.btn_floating);

        // A start time five seconds in the past puts the bubble in its recording look. No looper
        // idling follows, so the views must change during the post itself.
        EventBusUtils.post(new TimeRange(System.currentTimeMillis() - 5000, 0));
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, find(windows, R.id.controller_view).getVisibility());
        assertEquals(View.GONE, find(windows, R.id.action_view).getVisibility());

        // A zero start time returns the bubble to its idle look.
        EventBusUtils.post(new TimeRange(0, 0));
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, find(windows, R.id.action_view).getVisibility());
    }

    @Test
    public void releasedBubbleSnapsToNearerEdgeAndStartsThereNextTime() {
        ServiceController<FloatingRecorderService> controller = startFromMainScreen();
        FloatingRecorderService service = controller.get();
        View bubble = find(windows(service), R.id.btn_floating).getRootView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int size = bubble.getLayoutParams().width;
        // Read before the drag. Every touch below uses y = 300, so the vertical offset is zero and
        // the saved y must equal this value.
        int y = ((WindowManager.LayoutParams) bubble.getLayoutParams()).y;

        // dragged past the middle of the screen and let go: the bubble goes to the right edge
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 300);
        touch(bubble, MotionEvent.ACTION_MOVE, 150, 300);
        // Releasing 10 px right of the middle picks the right edge. For example, with a 480 px
        // screen and a 60 px bubble, a release at 250 ends at x = 420.
        touch(bubble, MotionEvent.ACTION_MOVE, width / 2f + 10, 300);
        touch(bubble, MotionEvent.ACTION_UP, width / 2f + 10, 300);
        // 500 ms lets the snap movement finish before x is read.
        idle(500);
        assertEquals(width - size, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
        assertArrayEquals(new int[]{width - size, y}, RecordPrefs.getRecordLocation(app));

        controller.destroy();
        // Destroy removes every window the service added.
        assertEquals(windowsBefore, windows(service).size());
        // A new service started with the show action places its bubble at the saved x.
        FloatingRecorderService again = Robolectric.buildService(FloatingRecorderService.class,
                new Intent(app, FloatingRecorderService.class).setAction("SHOW_FLOATING_RECORDER")).create().startCommand(0, 1).get();
        View bubble2 = find(windows(again), R.id.btn_floating).getRootView();
        assertEquals(width - size, ((WindowManager.LayoutParams) bubble2.getLayoutParams()).x);
    }
}
