/*
 * Takes a single screenshot through MediaProjection. A TAKE_SCREENSHOT intent is refused while a
 * recording runs; otherwise a timestamped target file is chosen, storage permission is obtained
 * and capture consent is requested. After consent, setup moves to a background HandlerThread,
 * where a VirtualDisplay renders into a one-image ImageReader. The first frame is cropped, written
 * as JPEG and the projection stopped. The UI thread then animates a preview, scans the file and
 * shows a result dialog or finishes. The handler, projection, display and reader fields are shared
 * between the UI thread and that handler thread.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.appcompat.mad.widget.FrameAdLayout;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.services.FloatingRecorderService;
import com.elletor.videoeditor.screenrecorder.services.FloatingScreenshotService;
import com.elletor.videoeditor.screenrecorder.services.MediaRecorderService;
import com.elletor.videoeditor.screenrecorder.services.ServiceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.StringUtils;
import unnamed.AdPlacement;
import unnamed.ToastHelper;
import unnamed.ActivityUtils;
import unnamed.StorageDirs;
import unnamed.IoUtils;
import unnamed.MediaScanUtils;
import unnamed.PermissionUtils;
import unnamed.EventBusUtils;
import unnamed.RecordPrefs;
import unnamed.UriUtils;

/**
 * The content view stays hidden until a frame has been captured. The activity hosts the consent
 * request, the preview animation and the result dialog.
 */
public class ScreenshotActivity extends PermissionActivity {

    /**
     * request code for screen capture
     */
    private static final int REQUEST_MEDIA_PROJECTION = 3002;

    /**
     * Set in handleAction before any capture starts. Writing, scanning, sharing, editing and
     * deleting all use this one path, so a new intent arriving through onNewIntent replaces it.
     */
    private File screenshotFile;
    /**
     * Stays null until ImageSaver produces the cropped frame. The preview and the dialog both
     * return early while it is null or recycled.
     */
    private Bitmap screenshot;
    private View rootView;
    private ImageView coverImage;

    /**
     * Created in onPermissionGranted before consent is requested. onActivityResult does nothing
     * further while handler is null, and onDestroy quits the thread.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private int screenDensity;
    /**
     * Read from display.getRealSize on every createVirtualDisplay call, so ImageSaver crops to the
     * size of the most recent virtual display.
     */
    private int screenWidth, screenHeight;
    private Display display;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private RotationListener orientationListener;
    /**
     * The last display rotation seen. RotationListener compares against it so that sensor noise
     * within the same rotation does not rebuild the display.
     */
    private int rotation;

    /**
     * stop screen capture
     */
    private void stopProjection() {
        // Posting runs stop() on the capture thread. stop() then fires
        // MediaProjectionCallback.onStop, which releases the display. If handler is null, no
        // projection was ever started.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaProjection != null) {
                        try {
                            mediaProjection.stop();
                        } catch (Throwable e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * handle the screen capture intent
     *
     * @param action the intent action
     */
    private void handleAction(String action) {
        // Any other action closes the activity at once.
        if ("com.elletor.videoeditor.screenrecorder.TAKE_SCREENSHOT".equals(action)) {
            // Capture is refused while an overlay recording is active, or while
            // MediaRecorderService reports recording. The service's flag counts only when the
            // service is actually running.
            if (OverlayActivity.isRecording() || (MediaRecorderService.isRecording() && ServiceHelper.isServiceRunning(this, MediaRecorderService.class))) {
                ToastHelper.showToast(this, R.string.toast_recording);
                finish();
                return;
            }
            // The name comes from the current second, so it is fixed before the permission step
            // and stays the same whichever branch continues.
            screenshotFile = createScreenshotFile();
            // With permission already held, this goes straight into onPermissionGranted(6003), the
            // same path a grant from the dialog takes.
            if (PermissionUtils.hasPermissions(this, getStoragePermissions())) {
                // launch the screen capture ui.
                onPermissionGranted(6003);
            } else {
                // request the permission to access the sdcard.
                showPermissionDialog(new PermissionCallback() {
                    @Override
                    protected void onDismissed(DialogInterface dialog) {
                        // Finishes only when the dialog was canceled and permission is still
                        // missing. A grant made through the dialog keeps the activity alive.
                        if (!PermissionUtils.hasPermissions(ScreenshotActivity.this, getStoragePermissions()) && canceled) {
                            finish();
                        }
                    }
                });
            }
        } else {
            finish();
        }
    }

    /**
     * Deletion happens only on the positive button. The exit button just closes the confirm
     * dialog.
     */
    private void showDeleteConfirm(final FileDeleteCallback callback) {
        WeakAlertDialog.Builder builder = new WeakAlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_single_delete)
                .setMessage(R.string.dialog_message_single_delete_permanently)
                .setNegativeButton(R.string.dialog_button_exit, null)
                .setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The same toast covers a file that is already gone and a failed
                            // delete. The callback runs only after a successful delete.
                            if (!screenshotFile.exists() || !screenshotFile.delete()) {
                                ToastHelper.showToast(ScreenshotActivity.this, R.string.toast_deleted_file);
                            } else if (callback != null) {
                                callback.onDeleted(screenshotFile);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }).show();
    }

    /**
     * Called during projection setup and again after each rotation change. Every call builds a new
     * reader and display at the current real screen size.
     */
    private void createVirtualDisplay() {
        // get width and height
        Point size = new Point();
        display.getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // start capture reader
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
        // The reader holds at most one image. The display renders into its surface, and display
        // callbacks run on the capture handler.
        virtualDisplay = mediaProjection.createVirtualDisplay("screen-cap", screenWidth, screenHeight,
                screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                imageReader.getSurface(), null, handler);
        // A fresh ImageSaver is attached to each new reader, with callbacks delivered on the
        // capture thread.
        imageReader.setOnImageAvailableListener(new ImageSaver(), handler);
    }

    /**
     * Handles only the first frame that arrives. It detaches itself at once, and afterwards closes
     * the reader and stops the projection.
     */
    private class ImageSaver implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader imageReader) {

            // Detaching first keeps later frames from re-entering while this one is being saved.
            imageReader.setOnImageAvailableListener(null, handler);

            Image image = null;
            FileOutputStream fos = null;

            try {
                image = ScreenshotActivity.this.imageReader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be wider than the image. For example, width 1080, pixelStride 4 and
                    // rowStride 4352 give 4352 - 4320 = 32 padding bytes, which is 8 extra pixels,
                    // so the temporary bitmap is 1088 wide.
                    int rowPadding = rowStride - pixelStride * screenWidth;

                    // create bitmap
                    Bitmap bitmap = Bitmap.createBitmap(screenWidth + (int) ((float) rowPadding / pixelStride), screenHeight, Bitmap.Config.ARGB_8888);
                    // Copies the buffer row by row, padding included. That is why the bitmap above
                    // is widened so each row matches rowStride. The crop below then takes only the
                    // left screenWidth columns.
                    bitmap.copyPixelsFromBuffer(buffer);

                    // crop the row padding and write bitmap to a file
                    screenshot = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight);

                    // The padded bitmap is freed right after the crop, leaving only the cropped
                    // copy alive.
                    bitmap.recycle();
                    fos = new FileOutputStream(screenshotFile);
                    // Written at JPEG quality 100, which matches the .jpg name from
                    // createScreenshotFile.
                    screenshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
            } catch (Throwable ignored) {
                // Throwable also covers OutOfMemoryError from the two full-screen bitmap
                // allocations; screenshot may then stay null, and the screen closes below.
                System.gc();
            } finally {
                // Runs whether the capture succeeded or failed, so the stream, the image and the
                // reader are always released before the projection stops.
                IoUtils.closeQuietly(fos);
                closeImage(image);
                closeReader(imageReader);
            }
            // Stopping here ends the capture after one frame. The resulting onStop callback
            // releases the virtual display.
            stopProjection();

            // View work has to run on the main thread. If the floating ball is enabled in
            // preferences, it is shown again either way; without a usable bitmap the activity just
            // closes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFloatingScreenshot();
                    if (screenshot != null && !screenshot.isRecycled()) {
                        showCapturePreview();
                    } else {
                        finish();
                    }
                }
            });
        }

        /**
         * Closes quietly so that a failure here cannot skip the reader close that follows.
         */
        private void closeImage(Image image) {
            if (image != null) {
                try {
                    image.close();
                } catch (Throwable ignored) {
                }
            }
        }

        private void closeReader(ImageReader imageReader) {
            if (imageReader != null) {
                try {
                    imageReader.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * animate a preview of the screenshot.
     */
    private void showCapturePreview() {

        // The animation needs a live bitmap; otherwise nothing is shown.
        if (screenshot == null || screenshot.isRecycled()) return;

        coverImage.setImageBitmap(screenshot);
        rootView.setVisibility(View.VISIBLE);
        // Shrinks the preview from full size to 80% on both axes.
        PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.8f);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.8f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(rootView, holderX, holderY);
        // Both values are 1000 / 4 = 250 ms: the preview holds at full size for 250 ms, then
        // shrinks over 250 ms.
        animator.setStartDelay(DateUtils.SECOND_IN_MILLIS / 4);
        animator.setDuration(DateUtils.SECOND_IN_MILLIS / 4);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Skips the follow-up if the activity finished while the animation ran.
                if (!ActivityUtils.isFinished(ScreenshotActivity.this)) {
                    try {
                        rootView.setVisibility(View.GONE);
                        // The media scan and event post happen before the dialog, so other screens
                        // see the new file even if the dialog is disabled.
                        scanMediaFile();
                        // A user preference chooses between the result dialog and closing
                        // immediately.
                        if (RecordPrefs.isPopupAfterTakeScreenshot(ScreenshotActivity.this)) {
                            showCompleteDialog();
                        } else {
                            finish();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
        animator.start();
    }

    private File createScreenshotFile() {

        // Locale.US keeps the digits in the name ASCII. Names resolve to the second, so two
        // captures within one second map to the same file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String fileName = "Screenshot_" + sdf.format(new Date()) + ".jpg";
        // From Android 11 (API 30, R) the screenshots folder is nested under StorageDirs.ROOT.
        // Earlier versions pass StorageDirs.SCREENSHOTS alone.
        String path = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? StorageDirs.ROOT + File.separator
                : "") + StorageDirs.SCREENSHOTS;
        File screenshotDir = StorageDirs.getNamedStorageDir(this, path);

        return new File(screenshotDir, fileName);
    }

    /**
     * Does nothing if the file is missing. Otherwise the path is scanned into the media store and
     * the File is posted on the event bus.
     */
    private void scanMediaFile() {
        try {
            if (screenshotFile.exists()) {
                MediaScanUtils.scanFile(this, screenshotFile.getPath());
                EventBusUtils.post(screenshotFile);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends the image through ACTION_SEND with a URI from UriUtils. The read-grant flag lets the
     * receiving app open it. A missing file shows the deleted-file toast instead.
     */
    private void shareScreenshot() {
        try {
            if (screenshotFile.exists()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                Uri uri = UriUtils.getShareUri(this, screenshotFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(shareIntent);
            }  else {
                ToastHelper.showToast(this, R.string.toast_deleted_file);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {

            // Explicit refusal of consent shows a toast and closes the activity.
            if (resultCode == RESULT_CANCELED) {
                ToastHelper.showToast(this, R.string.toast_screen_recording_permission_denied);
                finish();
                return;
            }

            // Any other non-OK result, or a missing capture thread, returns and leaves the
            // activity open.
            if (resultCode != RESULT_OK || handler == null) {
                return;
            }

            // These run on the main thread: they hide the floating ball and restart the recorder
            // service before capture begins.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // hide the screenshot floating ball
                    FloatingScreenshotService.setVisible(ScreenshotActivity.this, false);
                    // hide recorder service if it is already running.
                    FloatingRecorderService.restart(ScreenshotActivity.this);
                }
            });
            // Setup runs on the capture thread after a 1000 / 2 = 500 ms delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The projection is built from the consent result code and data captured
                        // from onActivityResult.
                        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                        if (mediaProjection != null) {
                            // display metrics
                            DisplayMetrics metrics = getResources().getDisplayMetrics();
                            display = getWindowManager().getDefaultDisplay();
                            screenDensity = metrics.densityDpi;
                            // The rotation is recorded before the listener is enabled, so the
                            // listener's first callback can tell whether the rotation actually
                            // changed.
                            rotation = display.getRotation();

                            // The stop callback is registered before the virtual display is
                            // created, as Android 14 requires from target 34 on. It runs on this
                            // thread, so the cleanup it posts finds the display made below.
                            mediaProjection.registerCallback(new MediaProjectionCallback(), handler);
                            // The display is created only after the stop callback is registered.
                            createVirtualDisplay();
                            // The listener is enabled only when the device has a sensor able to
                            // report orientation.
                            orientationListener = new RotationListener(ScreenshotActivity.this);
                            if (orientationListener.canDetectOrientation()) {
                                orientationListener.enable();
                            }
                        } else {
                            // Without a projection nothing can be captured, so the floating ball
                            // is restored and the screen closes.
                            showFloatingScreenshot();
                            finish();
                        }
                    } catch (Throwable e) {
                        // Any failure during setup ends the same way as a null projection.
                        showFloatingScreenshot();
                        finish();
                    }
                }
            }, DateUtils.SECOND_IN_MILLIS / 2);
        }
    }

    /**
     * Shows the floating ball only when the floating-screenshot preference is on.
     */
    private void showFloatingScreenshot() {
        if (RecordPrefs.isFloatingScreenshot(this)) {
            // show the screenshot floating ball
            FloatingScreenshotService.setVisible(this, true);
        }
    }

    private void showCompleteDialog() {
        // display the completion dialog after screenshotting.
        if (screenshot == null || screenshot.isRecycled()) return;

        View completeView = getLayoutInflater().inflate(R.layout.dialog_layout_complete_view, null);
        // Hides the play button and shows the edit button for this image result.
        completeView.findViewById(R.id.btn_play).setVisibility(View.GONE);
        completeView.findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
        ImageView imageView = completeView.findViewById(R.id.img_cover);
        imageView.setImageBitmap(screenshot);
        // Back-press cannot cancel this dialog, and every dismissal, from any button, finishes the
        // activity.
        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this).setCancelable(false).setView(completeView).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        }).create();
        View.OnClickListener clicker = new View.OnClickListener() {

            // If dismiss throws, the activity finishes directly, so the screen still closes.
            private void dismissDialog() {
                try {
                    dialog.dismiss();
                } catch (Throwable ignored) {
                    finish();
                }
            }

            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.img_close) {
                    dismissDialog();
                } else if (id == R.id.btn_share) {
                    shareScreenshot();
                } else if (id == R.id.btn_edit) {
                    // Opens EditPhotoActivity with the file path. FLAG_ACTIVITY_NEW_TASK lets the
                    // editor run outside this activity's task.
                    if (screenshotFile.exists()) {
                        startActivity(new Intent(ScreenshotActivity.this, EditPhotoActivity.class)
                                .putExtra("extra_data_result", screenshotFile.getPath())
                                .putExtra("extra_ad", false)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }  else {
                        ToastHelper.showToast(ScreenshotActivity.this, R.string.toast_deleted_file);
                    }
                } else if (id == R.id.img_cover) {
                    // Opens SimplePhotoActivity on a one-element path list at index 0.
                    if (screenshotFile.exists()) {
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(screenshotFile.getPath());
                        startActivity(new Intent(ScreenshotActivity.this, SimplePhotoActivity.class)
                                .putExtra("extra_index", 0)
                                .putExtra("extra_ad", false)
                                .putStringArrayListExtra("extra_data_result", paths)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        ToastHelper.showToast(ScreenshotActivity.this, R.string.toast_deleted_file);
                    }

                } else if (id == R.id.btn_delete) {

                    // Asks for confirmation first. The dialog is dismissed, and so the activity
                    // finishes, only after the file is actually deleted.
                    showDeleteConfirm(new FileDeleteCallback() {
                        @Override
                        void onDeleted(File file) {
                            dismissDialog();
                        }
                    });

                }
            }
        };

        completeView.findViewById(R.id.img_close).setOnClickListener(clicker);
        completeView.findViewById(R.id.btn_share).setOnClickListener(clicker);
        imageView.setOnClickListener(clicker);
        completeView.findViewById(R.id.btn_edit).setOnClickListener(clicker);
        completeView.findViewById(R.id.btn_delete).setOnClickListener(clicker);

        // Loads a card-style, auto-loading banner into the dialog's container before it is shown.
        FrameAdLayout containerView = completeView.findViewById(R.id.container_view);

        AdPlacement placement = new AdPlacement()
                .setCardStyle(true)
                .setAutoLoad(true);
        loadBannerLayoutWithConfig(containerView, placement, null);

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screenshot);
        coverImage = findViewById(R.id.img_cover);
        rootView = findViewById(R.id.root_view);
        rootView.setVisibility(View.GONE);

        Intent intent = getIntent();
        String action = intent != null ? intent.getAction() : null;
        if (StringUtils.isBlank(action)) {
            finish();
            return;
        }
        handleAction(action);
    }

    @Override
    protected void onDestroy() {
        stopProjection();
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // releaseResources is called only when MainActivity is not running.
        if (!MainActivity.isRunning()) {
            releaseResources();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent != null ? intent.getAction() : null;
        if (StringUtils.isBlank(action)) {
            finish();
            return;
        }
        handleAction(action);
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        if (ActivityUtils.isFinished(this)) return;
        if (requestCode == 6003) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (projectionManager != null) {
                // create handler thread
                handlerThread = new HandlerThread("screen-cap-ht");
                // The thread and handler must exist before consent is requested, because
                // onActivityResult returns early without a handler.
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());

                // ask the screen capture authority
                Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
                startActivityForResult(screenCaptureIntent, REQUEST_MEDIA_PROJECTION);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ActivityUtils.isFinished(this)) return;
        if (!PermissionUtils.allGranted(grantResults) && requestCode == 6003) {
            finish();
        }
    }

    /**
     * All cleanup is posted to the capture thread, where the display and reader were created: it
     * releases the display, detaches the frame listener, stops orientation tracking and
     * unregisters this callback.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {

        @Override
        public void onStop() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (virtualDisplay != null) {
                            virtualDisplay.release();
                        }
                        if (imageReader != null) {
                            imageReader.setOnImageAvailableListener(null, null);
                        }
                        if (orientationListener != null) {
                            orientationListener.disable();
                        }
                        if (mediaProjection != null) {
                            mediaProjection.unregisterCallback(MediaProjectionCallback.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Orientation events arrive for every small angle change. The comparison with rotation
     * rebuilds the display only when the display's rotation value actually changes, and
     * synchronizing on the listener keeps rebuilds one at a time.
     */
    private class RotationListener extends OrientationEventListener {

        RotationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            synchronized (this) {

                final int newRotation = display.getRotation();
                if (newRotation == rotation) {
                    return;
                }

                // The new rotation is stored before the rebuild, so repeated events at the same
                // rotation return early.
                rotation = newRotation;
                try {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    // Detaching the old reader's listener leaves the new reader, created by
                    // createVirtualDisplay, as the only source of frames.
                    if (imageReader != null) {
                        imageReader.setOnImageAvailableListener(null, null);
                    }
                    // re-create virtual display depending on device width / height
                    createVirtualDisplay();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The base onDeleted throws, so every use must override it. The one use, in
     * showCompleteDialog, overrides it to dismiss the dialog.
     */
    private static class FileDeleteCallback {
        void onDeleted(File file) {
            throw new NullPointerException();
        }
    }
}
