/*
 * Drives the floating camera overlay under Robolectric. Turning the camera setting on queues a
 * service start, and the test builds the service from that queued intent. It then works the
 * overlay's resize handle, camera switch and close button. Window counts are taken relative to the
 * windows present before the start command, so windows left by other code do not upset the checks.
 * Closing is expected to remove the window, stop the service, switch the setting off and post one
 * EncodeOptions event, which the nested listener catches.
 */
package com.elletor.videoeditor.screenrecorder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.elletor.videoeditor.screenrecorder.R;
import com.google.android.cameraview.CameraView;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import unnamed.EncodeOptions;
import unnamed.EventBusUtils;
import unnamed.RecordPrefs;

@RunWith(RobolectricTestRunner.class)
public class FloatingCameraServiceTest {

    /**
     * Event bus subscriber that keeps only the latest EncodeOptions it receives; the field stays
     * null if none arrived.
     */
    public static class Listener {
        EncodeOptions event;

        @Subscribe
        public void onEvent(EncodeOptions event) {
            this.event = event;
        }
    }

    @Test
    public void cameraOverlayResizesSwitchesAndCloseTurnsSettingOff() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        RecordPrefs.setShowCamera(app, true);
        FloatingCameraService.setFloatingCameraShown(app, true);
        // Robolectric does not run a started service by itself; it only records the intent, so the
        // test reads the intent back and builds the service from it.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatingCameraService.class.getName(), start.getComponent().getClassName());
        ServiceController<FloatingCameraService> controller = Robolectric.buildService(FloatingCameraService.class, start).create();
        int before = FloatingRecorderServiceTest.windows(app).size();
        // Windows added by create are already counted in before, so the check below shows that the
        // start command adds exactly one window.
        controller.startCommand(0, 1);
        assertEquals(before + 1, FloatingRecorderServiceTest.windows(app).size());
        // Windows are listed in the order they were added, so the new one sits at index before.
        View window = FloatingRecorderServiceTest.windows(app).get(before);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The width at start is the lower bound for the resize checks below.
        int minSize = params.width;
        assertEquals(params.width, params.height);

        // the resize handle keeps the window square, between its size at start and twice that
        View resize = window.findViewById(R.id.btn_resize);
        FloatingRecorderServiceTest.touch(resize, MotionEvent.ACTION_DOWN, 0, 0);
        // The drag is far larger than the window, so a result of exactly twice the start size
        // shows the size is clamped at the upper bound.
        FloatingRecorderServiceTest.touch(resize, MotionEvent.ACTION_MOVE, 40, 1000);
        FloatingRecorderServiceTest.touch(resize, MotionEvent.ACTION_UP, 40, 1000);
        assertEquals(2 * minSize, params.width);
        assertEquals(2 * minSize, params.height);
        FloatingRecorderServiceTest.touch(resize, MotionEvent.ACTION_DOWN, 0, 0);
        // A drag of 1000 px up and left would shrink the window below zero without a floor;
        // landing on the start size shows the lower bound.
        FloatingRecorderServiceTest.touch(resize, MotionEvent.ACTION_MOVE, -1000, -1000);
        FloatingRecorderServiceTest.touch(resize, MotionEvent.ACTION_UP, -1000, -1000);
        assertEquals(minSize, params.width);

        CameraView camera = window.findViewById(R.id.camera_view);
        // The overlay opens on the back camera, and one tap on switch turns it to the front.
        assertEquals(CameraView.FACING_BACK, camera.getFacing());
        window.findViewById(R.id.btn_switch).performClick();
        assertEquals(CameraView.FACING_FRONT, camera.getFacing());

        Listener listener = new Listener();
        // Registered before the close click because the event is posted during that click.
        EventBusUtils.registerIfNeeded(listener);
        window.findViewById(R.id.btn_close).performClick();
        assertEquals(before, FloatingRecorderServiceTest.windows(app).size());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Destroy runs the service's teardown before the setting and the event are checked.
        controller.destroy();
        assertFalse(RecordPrefs.isShowCamera(app));
        assertNotNull(listener.event);
        // The close path is expected to post quality 1 with looping off.
        assertEquals(1, listener.event.getQuality());
        assertFalse(listener.event.isLoop());
        EventBusUtils.unregister(listener);
    }
}
