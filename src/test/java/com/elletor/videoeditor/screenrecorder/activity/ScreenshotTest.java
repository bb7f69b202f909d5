/*
 * Exercises ScreenshotActivity end to end with native graphics. It covers the storage permission,
 * projection consent, moving the floating ball out of the way, capture through an ImageReader, the
 * saved JPEG, and the preview dialog's edit, view, share and delete actions. Consent is a result
 * intent carrying a proxy IMediaProjection binder, so the platform's own MediaProjection code
 * runs, while frames are pushed into the activity's reader by hand. Each test starts with a fresh
 * FileProvider cache, overlay drawing allowed, a bus subscription collecting posted files, and a
 * compatibility override that the target-34 test swaps for its own.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.compat.Compatibility;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.services.FloatingScreenshotService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.RecordPrefs;
import unnamed.StorageDirs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    private static final String TAKE_SCREENSHOT = "com.elletor.videoeditor.screenrecorder.TAKE_SCREENSHOT";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Files the activity posts on the bus, in the order they arrive.
     */
    private final List<File> posted = new ArrayList<>();
    /**
     * The screenshot folder under the app's named storage, resolved anew for each test.
     */
    private File dir;

    @Subscribe
    public void onFile(File file) {
        posted.add(file);
    }

    @Before
    public void setUp() {
        // FileProvider keeps its roots in a static cache; each test has its own app folders
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        // Android leaves "a projection needs a callback before its display" off below target 34
        // (the app targets 30); Robolectric turns on every change it does not list.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
        ShadowSettings.setCanDrawOverlays(true);
        EventBus.getDefault().register(this);
        dir = StorageDirs.getNamedStorageDir(app, "SMARTRecorder/screenshot");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        Compatibility.clearOverrides();
    }

    /**
     * Renders a frame into the reader's buffer, as the virtual display would (Robolectric's reader
     * keeps the buffer it hands out and signals a frame when its surface posts one).
     */
    private static void render(ImageReader reader, Bitmap frame) {
        // acquireLatestImage hands out the buffer the reader keeps, so writing into its plane
        // changes what the activity reads later.
        Image image = reader.acquireLatestImage();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        ByteBuffer buffer = plane.getBuffer();
        // Rows are copied one at a time because the plane's row stride can be wider than width × 4
        // bytes. For example, a 720-pixel row of 2880 bytes goes to offset y × rowStride.
        int row = frame.getWidth() * 4;
        for (int y = 0; y < frame.getHeight(); y++) {
            buffer.position(y * plane.getRowStride());
            buffer.put(pixels.array(), y * row, row);
        }
        image.close();
        Surface surface = reader.getSurface();
        // Locking and posting an empty canvas on the reader's surface is the frame signal that
        // wakes the reader's listener.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** The consent answer the system gives: a projection token in the result extras. */
    private static Intent consent() {
        // The Binder is the projection token. Every other proxy call returns true for boolean
        // results, 0 for int results and null otherwise.
        final Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return token;
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
                });
        // attachInterface makes queryLocalInterface on the token return the proxy, so
        // IMediaProjection.Stub.asInterface finds it without a remote call.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The token goes under the extra key that MediaProjectionManager reads from the consent
        // result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    private File[] screenshots() {
        File[] files = dir.listFiles((d, name) -> name.matches("Screenshot_\\d{8}_\\d{6}\\.jpg"));
        // listFiles gives null when the folder does not exist yet, and that is turned into an
        // empty array.
        return files == null ? new File[0] : files;
    }

    private ShadowActivity.IntentForResult consentRequest(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The screenshot screen asks for consent under request code 3002.
        assertEquals(3002, request.requestCode);
        return request;
    }

    /** With consent and the floating ball on, a frame of the screen (left half red, right half blue) is captured. */
    private ScreenshotActivity capture() {
        shadowOf(app).grantPermissions(STORAGE);
        RecordPrefs.setFloatingScreenshot(app, true);
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class, new Intent(TAKE_SCREENSHOT)).setup().get();
        ShadowActivity.IntentForResult request = consentRequest(activity);
        // Consent is requested only once.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consent());

        // the ball leaves the screen, and 500 ms later the capture display is built
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Within those 500 ms the floating screenshot service is stopped, taking the ball off the
        // screen before the capture.
        assertEquals(FloatingScreenshotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The capture work runs on the activity's private HandlerThread. Its looper is idled by
        // hand to build the display and the reader.
        Looper capture = ReflectionHelpers.<HandlerThread>getField(activity, "handlerThread").getLooper();
        shadowOf(capture).idle();
        ImageReader reader = ReflectionHelpers.getField(activity, "imageReader");
        // the screen's frame arrives on the reader's surface
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        // Red fills the frame, then the clipped canvas paints the right half blue; on a 720-wide
        // screen, for example, that is x from 360 to 720.
        Bitmap screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.RED);
        Canvas half = new Canvas(screen);
        half.clipRect(size.x / 2, 0, size.x, size.y);
        half.drawColor(Color.BLUE);
        render(reader, screen);
        // Idling the capture looper again lets the reader's listener turn the frame into the JPEG.
        shadowOf(capture).idle();
        return activity;
    }

    @Test
    public void consentedScreenshotIsSavedPostedAndPreviewed() throws Exception {
        ScreenshotActivity activity = capture();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        File[] files = screenshots();
        assertEquals(1, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The JPEG keeps the full screen size. Red is sampled a quarter of the way across and blue
        // three pixels from the right edge, and the > 240 thresholds allow for JPEG loss.
        assertEquals(size.x, saved.getWidth());
        assertEquals(size.y, saved.getHeight());
        assertTrue(Color.red(saved.getPixel(size.x / 4, size.y / 2)) > 240);
        assertTrue(Color.blue(saved.getPixel(size.x - 3, size.y / 2)) > 240);

        // the ball comes back; after the shrinking preview the file is scanned, posted and shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second the ball is asked back with SHOW_FLOATING_SCREENSHOT.
        Intent ball = shadowOf(app).getNextStartedService();
        assertEquals("SHOW_FLOATING_SCREENSHOT", ball.getAction());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        assertEquals(Collections.singletonList(files[0]), posted);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // its buttons' words stand out from the dialog's background
        TypedArray surface = dialog.getContext().obtainStyledAttributes(new int[]{R.attr.colorSurface});
        // Each button's text color must differ from the theme's colorSurface, with 0 as the
        // fallback when the attribute is unset.
        for (int id : new int[]{R.id.btn_edit, R.id.btn_share, R.id.btn_delete})
            assertNotEquals(surface.getColor(0, 0), ((TextView) dialog.findViewById(id)).getCurrentTextColor());

        dialog.findViewById(R.id.btn_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPhotoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(files[0].getPath(), edit.getStringExtra("extra_data_result"));
        dialog.findViewById(R.id.img_cover).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimplePhotoActivity.class.getName(), view.getComponent().getClassName());
        // The viewer gets a list holding the one path, while the editor gets a single string.
        assertEquals(Collections.singletonList(files[0].getPath()), view.getStringArrayListExtra("extra_data_result"));
        dialog.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", files[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share carries the FileProvider URI for the app's .fileprovider authority and grants
        // read access to it.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        dialog.findViewById(R.id.btn_delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete removes the file, closes the preview dialog and finishes the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(files[0].exists());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutThePopupTheScreenClosesOnceTheFileIsPosted() {
        // With the popup turned off, no preview dialog is expected, and the screen finishes once
        // the file is posted.
        RecordPrefs.setPopupAfterTakeScreenshot(app, false);
        ScreenshotActivity activity = capture();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList(screenshots()[0]), posted);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void projectionGetsItsCallbackBeforeItsDisplayAsFromTarget34() {
        // Android 14 refuses the display to a projection without a callback from target 34 on
        Compatibility.clearOverrides();
        // Change 269849258 is enabled here instead of disabled, so the capture only succeeds if
        // the callback is registered before the display is created.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.singleton(269849258L), Collections.<Long>emptySet()));
        capture();
        assertEquals(1, screenshots().length);
    }

    @Test
    public void refusedConsentWritesNothing() {
        shadowOf(app).grantPermissions(STORAGE);
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class, new Intent(TAKE_SCREENSHOT)).setup().get();
        // Cancelling consent gives the permission-denied toast, finishes the screen and writes no
        // file.
        shadowOf(activity).receiveResult(consentRequest(activity).intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.toast_screen_recording_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(0, screenshots().length);
    }

    @Test
    public void runningRecordingRefusesScreenshot() {
        shadowOf(app).grantPermissions(STORAGE);
        // OverlayActivity's static recording flag is set directly, and the finally block resets it
        // so later tests see no recording.
        org.robolectric.util.ReflectionHelpers.setStaticField(OverlayActivity.class, "recording", true);
        try {
            ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class, new Intent(TAKE_SCREENSHOT)).setup().get();
            assertTrue(activity.isFinishing());
            // The screen refuses with the recording toast before asking for consent.
            assertEquals(app.getString(R.string.toast_recording), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(OverlayActivity.class, "recording", false);
        }
    }

    @Test
    public void storageGrantAsksConsentOnce() {
        shadowOf(app).denyPermissions(STORAGE);
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class, new Intent(TAKE_SCREENSHOT)).setup().get();
        // With storage denied, the explanation dialog comes first and no consent request is made
        // yet.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(6003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // The permission answer is passed straight to onRequestPermissionsResult with both
        // permissions granted.
        activity.onRequestPermissionsResult(6003, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        consentRequest(activity);
        // After the grant, consent is asked exactly once, and the screen stays open waiting for
        // the answer.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }
}
