/*
 * Drives a whole screen recording under Robolectric. The quick-settings tile or a start intent
 * opens OverlayActivity, which starts MediaRecorderService in its idle foreground state and asks
 * for projection consent. The consent answer then leads to a countdown, the recording, the
 * notification controls and the finished dialog. Test-only shadows make the projection manager
 * return a projection for an OK result, and make that projection create a real virtual display.
 * The test subscribes to EventBus to collect time ranges, files and encode-option events. Service
 * start requests are read from the application's queue in order and delivered by hand to one
 * service controller.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.services.MediaRecorderService;
import com.elletor.videoeditor.screenrecorder.services.QuickScreenRecorderService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.EncodeOptions;
import unnamed.EventBusUtils;
import unnamed.RecordPrefs;
import unnamed.ScreenRecorderTest;
import unnamed.TimeRange;

/**
 * The recording path from a start request to the finished dialog. The consent screen's answer is
 * handed to onActivityResult; the projection is a test-only shadow that gives a virtual display,
 * the codecs are Robolectric's (with ScreenRecorderTest's input surface) and the microphone reads
 * silence, so the file holds what the fake codecs pass through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ScreenRecorderTest.ShadowSurfaceCodec.class,
        RecordingTest.ShadowProjectionManager.class, RecordingTest.ShadowProjection.class})
public class RecordingTest {
    // Every action string these intents carry begins with this prefix.
    private static final String PREFIX = "com.elletor.videoeditor.screenrecorder.";

    /** The consent result gives a projection when it is RESULT_OK with data, as the platform's. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Any other result code, or null data, yields no projection.
            return resultCode == Activity.RESULT_OK && data != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        /**
         * Registering a projection callback is accepted and ignored.
         */
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            DisplayManager dm = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
            // Creating the display through DisplayManager lists it there under its name, so the
            // test can find it as "screen-recorder" and read its size. DisplayManager takes the
            // flags after the surface, the reverse of the projection call.
            return dm.createVirtualDisplay(name, width, height, dpi, surface, flags);
        }

        @Implementation
        protected void stop() {
        }
    }

    // These lists are synchronized because they can be filled off the test thread while waitFor
    // polls them.
    private final List<TimeRange> ranges = Collections.synchronizedList(new ArrayList<>());
    private final List<File> files = Collections.synchronizedList(new ArrayList<>());
    private final List<EncodeOptions> toggles = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    // Only the recording test builds this controller; tearDown destroys it when it is set.
    private ServiceController<MediaRecorderService> service;

    // Every elapsed-time update is kept. After the stop, the last one is expected to be 0 to 0.
    @Subscribe
    public void onTimeRange(TimeRange range) {
        ranges.add(range);
    }

    @Subscribe
    public void onFile(File file) {
        files.add(file);
    }

    @Subscribe
    public void onToggle(EncodeOptions event) {
        // Encode-option events, which the tools dialog posts when the screenshot button is
        // switched.
        toggles.add(event);
    }

    @Before
    public void setUp() {
        // FileProvider keeps its roots in a static cache; each test has its own app folders
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The microphone reads ScreenRecorderTest.THROTTLED_MICROPHONE. tearDown clears this
        // source so later tests get Robolectric's default.
        ShadowAudioRecord.setSource(ScreenRecorderTest.THROTTLED_MICROPHONE);
        // The test subscribes before anything posts, so no event is missed. tearDown unregisters
        // it before anything else.
        EventBusUtils.registerIfNeeded(this);
    }

    @After
    public void tearDown() {
        EventBusUtils.unregister(this);
        ShadowAudioRecord.clearSource();
        // Null in the permission and tools tests, which never build a service.
        if (service != null)
            service.destroy();
    }

    @Test
    public void tileStartRecordsWithSettingsAndNotificationStopOpensFinishedDialog() throws Exception {
        // Settings for the run are 480P, orientation value 2, record-audio value 1 and shake to
        // stop; the display size checked later follows from the first two.
        RecordPrefs.setResolution(app, "480P");
        RecordPrefs.setOrientation(app, 2);
        RecordPrefs.setRecordAudio(app, 1);
        RecordPrefs.setShakeStopRecording(app, true);
        // An accelerometer feature and sensor are added so shake-to-stop has something to listen
        // to.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // the quick-settings tile opens the start request
        QuickScreenRecorderService tile = Robolectric.buildService(QuickScreenRecorderService.class).create().get();
        // The tile's click launches the start request, which is then read from the application's
        // started-activity queue.
        tile.onClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(PREFIX + "START_RECORDER", start.getAction());
        OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class, start).setup().get();

        // the idle foreground service comes up first, then the consent is asked for
        service = Robolectric.buildService(MediaRecorderService.class, nextService(PREFIX + "START_FOREGROUND"))
                .create().startCommand(0, 1);
        // The idle service runs in the foreground on bundle_channel_id, and its remote views show
        // the idle panel.
        Notification idle = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("bundle_channel_id", idle.getChannelId());
        assertEquals(View.VISIBLE, apply(idle).findViewById(R.id.notification_view).getVisibility());
        // Listing the service as running in the ActivityManager is what the final start request
        // finds as the idle service still being up.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MediaRecorderService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        ShadowActivity.IntentForResult consent = shadowOf(overlay).getNextStartedActivityForResult();
        // OverlayActivity asks for consent under request code 2002.
        assertEquals(2002, consent.requestCode);
        // Earlier launches are cleared so the next one read is the one from the notification's
        // home button.
        shadowOf(app).clearNextStartedActivities();
        apply(idle).findViewById(R.id.btn_home).performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(PREFIX + "TAB_VIDEO", home.getAction());

        // consent given: the 3 s countdown, then the recording service starts
        shadowOf(overlay).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // The recording flag is set as soon as consent arrives, before the countdown ends.
        assertTrue(OverlayActivity.isRecording());
        // Four seconds of main-looper time cover the 3 s countdown, after which the overlay has
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(overlay.isFinishing());
        // The countdown's start request is delivered as start id 2. Recording then gets going on
        // other threads, so waitFor polls until it has started.
        service.withIntent(nextService(PREFIX + "SCREEN_RECORDING_START")).startCommand(0, 2);
        waitFor(MediaRecorderService::isRecording);

        // 480P on a 720x1280 screen, landscape: 852x480
        Display display = null;
        // The recorder's display is found by the name passed to the projection shadow.
        for (Display d : ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays())
            if ("screen-recorder".equals(d.getName()))
                display = d;
        assertNotNull(display);
        Point size = new Point();
        display.getRealSize(size);
        // 480P keeps 480 on the short side and scales the long side from the 720x1280 screen: 480
        // × 1280 / 720 ≈ 853.3, which the recorder's rounding turns into 852.
        assertEquals(new Point(852, 480), size);
        // Exactly one file of the form Recorded_, 8 digits, underscore, 6 digits, .mp4 is in the
        // cache folder.
        File[] recorded = app.getCacheDir().listFiles((dir, name) -> name.matches("Recorded_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, recorded.length);

        // shake-to-stop is armed with the recording
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // elapsed-time events reach the subscribers while recording
        waitFor(() -> ranges.size() > 10);
        // After more than ten updates the latest start is past zero, and the tile's label has
        // turned to stop.
        assertTrue(ranges.get(ranges.size() - 1).getStart() > 0);
        assertEquals(app.getString(R.string.dialog_button_stop), tile.getQsTile().getLabel());

        // a second start request is refused while recording
        OverlayActivity busy = Robolectric.buildActivity(OverlayActivity.class, start).setup().get();
        // The second overlay finishes at once and queues no service, because a recording is
        // already running.
        assertTrue(busy.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // pause and resume, then stop, from the running notification
        View bar = runningBar();
        // runningBar rebuilds notification 2 on every call, so its views match the service's state
        // after each command.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.record_view).getVisibility());
        bar.findViewById(R.id.btn_pause).performClick();
        // The click only queues the pause request; delivering it to the controller is what applies
        // it, leaving isActive false.
        service.withIntent(nextService(PREFIX + "SCREEN_RECORDING_PAUSE")).startCommand(0, 3);
        assertFalse(MediaRecorderService.isActive());
        runningBar().findViewById(R.id.btn_resume).performClick();
        service.withIntent(nextService(PREFIX + "SCREEN_RECORDING_RESUME")).startCommand(0, 4);
        assertTrue(MediaRecorderService.isActive());
        // More than 20 KiB written after resuming shows that data keeps flowing into the same
        // file.
        waitFor(() -> recorded[0].length() > 20 * 1024);
        runningBar().findViewById(R.id.btn_stop).performClick();
        // The notification's stop request is taken off the queue without being delivered.
        nextService(PREFIX + "SCREEN_RECORDING_STOP");
        // the tile asks for the same stop; it is the one carried out
        tile.onClick();
        // The tile's identical stop request is the one delivered, as start id 5, after which the
        // service no longer reports recording.
        service.withIntent(nextService(PREFIX + "SCREEN_RECORDING_STOP")).startCommand(0, 5);
        assertFalse(MediaRecorderService.isRecording());
        Intent completed = null;
        // The completed-recorder launch comes asynchronously, so it is polled for, for up to about
        // 5 s.
        for (int i = 0; i < 500 && completed == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            completed = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(completed);
        assertEquals(PREFIX + "COMPLETED_RECORDER", completed.getAction());
        assertEquals(recorded[0].getPath(), completed.getStringExtra("extra_data_result"));
        // Another 300 ms of main-looper time lets the final time range and the tile label update
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TimeRange last = ranges.get(ranges.size() - 1);
        assertEquals(0, last.getStart());
        assertEquals(0, last.getEnd());
        assertEquals(app.getString(R.string.text_menu_record), tile.getQsTile().getLabel());
        // The tile stops listening to the bus once the recording has ended.
        assertFalse(EventBus.getDefault().isRegistered(tile));

        // the finished dialog; the new file is posted to the video tab; play opens the player
        OverlayActivity done = Robolectric.buildActivity(OverlayActivity.class, completed).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The recording is the only file posted on the bus.
        assertEquals(Collections.singletonList(recorded[0]), files);
        dialog.findViewById(R.id.img_cover).performClick();
        Intent play = shadowOf(done).getNextStartedActivity();
        assertEquals(SimpleVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(recorded[0].getPath(), play.getStringExtra("extra_data_result"));
        dialog.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is a content URI rather than a file path; setUp reset FileProvider's
        // cache so it can build one for this test's folders.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        dialog.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete dialog removes the file, closes the finished dialog and finishes
        // the activity once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorded[0].exists());
        assertFalse(dialog.isShowing());
        assertTrue(done.isFinishing());

        // the idle service still runs: the next start request goes on to the consent
        OverlayActivity again = Robolectric.buildActivity(OverlayActivity.class, start).setup().get();
        // With the service still listed as running, the new overlay stays open for consent and
        // asks the idle service to start again.
        assertFalse(again.isFinishing());
        assertEquals(PREFIX + "START_FOREGROUND", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void permissionDialogsThenRefusedConsentEndWithoutRecording() {
        // Audio and both storage permissions start denied. Storage is asked for first and the
        // microphone second, each behind its own explanation dialog.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        String[] all = {Manifest.permission.RECORD_AUDIO, storage[0], storage[1]};
        shadowOf(app).denyPermissions(all);
        Intent start = new Intent(app, OverlayActivity.class).setAction(PREFIX + "START_RECORDER");
        OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class, start).setup().get();

        // storage dialog, then the system request 6003
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The grant is made in the shadow before the answer is handed back, so the activity's own
        // permission check agrees with the result.
        shadowOf(app).grantPermissions(storage);
        answerPermissions(overlay, 6003, storage);

        // microphone dialog, then 6004: granted, so internal audio (Q+) is chosen
        Dialog microphone = ShadowDialog.getLatestDialog();
        // The microphone dialog is recognised by its hint text.
        assertNotNull(microphone.findViewById(R.id.text_hint));
        microphone.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(all);
        answerPermissions(overlay, 6004, all);
        assertEquals(2, RecordPrefs.getRecordAudio(app));

        // the consent is refused
        ShadowActivity.IntentForResult consent = shadowOf(overlay).getNextStartedActivityForResult();
        assertEquals(2002, consent.requestCode);
        // A cancelled result with null data ends the flow without any recording.
        shadowOf(overlay).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(overlay.isFinishing());
        assertFalse(OverlayActivity.isRecording());
        // Only the idle foreground service was started; the queue is empty after it.
        assertEquals(PREFIX + "START_FOREGROUND", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void toolsDialogSwitchesScreenshotButtonOnAndCloses() {
        // Overlay drawing is allowed up front for the tools dialog.
        ShadowSettings.setCanDrawOverlays(true);
        Intent tools = new Intent(app, OverlayActivity.class).setAction(PREFIX + "SHOW_DIALOG_TOOLS");
        ActivityController<OverlayActivity> controller = Robolectric.buildActivity(OverlayActivity.class, tools).setup();
        OverlayActivity overlay = controller.get();
        // The overlay is registered on the bus while it is open.
        assertTrue(EventBus.getDefault().isRegistered(overlay));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_screenshot).performClick();
        // The screenshot switch turns on the floating screenshot setting and posts one
        // encode-option event with quality 2 and loop set.
        assertTrue(RecordPrefs.isFloatingScreenshot(app));
        assertEquals(1, toggles.size());
        assertEquals(2, toggles.get(0).getQuality());
        assertTrue(toggles.get(0).isLoop());
        dialog.findViewById(R.id.img_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.isFinishing());
        // The controller runs the rest of the lifecycle so the unregistering on destroy can be
        // checked.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(overlay));
    }

    /** Hands granted permissions back the way the system does. */
    private static void answerPermissions(Activity activity, int requestCode, String[] permissions) {
        // A zero-filled int array of the same length marks every permission as PERMISSION_GRANTED,
        // whose value is 0.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]);
        // Activity's dispatchRequestPermissionsResult is called by reflection with the extras the
        // permission screen returns, so the result reaches the activity's permission callbacks.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    private Intent nextService(String action) {
        // Reads start requests from the application's queue in order, and each read consumes the
        // request.
        Intent intent = shadowOf(app).getNextStartedService();
        // the watermark service may start first (SHOW_TEXT_AND_LOGO)
        while (intent != null && "SHOW_TEXT_AND_LOGO".equals(intent.getAction()) && !action.equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertEquals(action, intent.getAction());
        return intent;
    }

    private View apply(Notification notification) {
        // Inflates the notification's remote views into a throwaway parent so its buttons can be
        // found and clicked.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private View runningBar() {
        // Notification id 2 holds the controls for a running recording.
        return apply(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
    }

    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s in all. The
        // assertion after the loop reports a timeout as a failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
