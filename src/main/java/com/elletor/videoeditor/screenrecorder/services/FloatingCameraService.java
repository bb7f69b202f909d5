/*
 * Keeps a camera preview in a small square overlay window above other apps, opened by an intent
 * action and closed by stopping the service. setFloatingCameraShown acts only when overlay drawing
 * is permitted, and onCreate must first set the sizes, window manager and inflater that
 * addCameraView needs. Dragging the window moves it, dragging the resize handle scales it, and a
 * tap toggles a controller view that hideRunnable hides again after a delay. The configuration
 * handler and both gesture listeners share layoutParams and displayMetrics, and each clamps the
 * window to stay margin pixels inside the display. On destroy the window is removed, the camera
 * stopped, the show-camera preference cleared and an EncodeOptions event posted.
 */
package com.elletor.videoeditor.screenrecorder.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.google.android.cameraview.CameraView;
import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.widget.GestureAdapter;

import unnamed.DimensionUtils;
import unnamed.EncodeOptions;
import unnamed.EventBusUtils;
import unnamed.OverlayPermission;
import unnamed.RecordPrefs;

public class FloatingCameraService extends Service implements OnClickListener {

    /**
     * These are the pixel bounds on the side length of the square window, set in onCreate with
     * maxSize at twice minSize.
     */
    private int maxSize;
    private int minSize;
    /**
     * The value is overwritten in onCreate with 10dp converted to pixels. It is the gap kept
     * between the window and the display edges.
     */
    private int margin = 10;
    private final Object lock = new Object();
    private CameraView cameraView;
    private LayoutInflater inflater;
    private WindowManager windowManager;
    private LayoutParams layoutParams;
    private DisplayMetrics displayMetrics;
    private View floatingView, controllerView;
    /**
     * Hides the controller by reusing the tap handler. onSingleTapUp toggles controllerView,
     * fading it out when it is visible, and it never reads its event, so null is passed.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dragListener.onSingleTapUp(null);
        }
    };

    /**
     * showing becomes true only after the overlay has been added. starting is set under lock
     * around addCameraView. Together they keep a repeated SHOW action from adding a second window.
     */
    private boolean showing, starting;

    /**
     * Nothing happens without overlay permission. The action on the stop intent is never read,
     * because stopService does not deliver an intent to onStartCommand; cleanup runs in onDestroy.
     */
    public static void setFloatingCameraShown(Context context, boolean shown) {
        if (OverlayPermission.canDrawOverlays(context)) {
            if (shown) {
                context.startService(new Intent(context, FloatingCameraService.class).setAction("SHOW_FLOATING_CAMERA"));
            } else {
                context.stopService(new Intent(context, FloatingCameraService.class).setAction("CLOSE_FLOATING_CAMERA"));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Falls back to resource metrics when the helper returns null, so the size and clamp math
        // later on always has metrics.
        displayMetrics = DimensionUtils.getDisplayMetrics(this);
        if (displayMetrics == null) {
            displayMetrics = getResources().getDisplayMetrics();
        }

        margin = DimensionUtils.dpToPx(this, 10);
        minSize = DimensionUtils.dpToPx(this, 80);
        maxSize = 2 * minSize;

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and empty actions are ignored. START_NOT_STICKY stops the system from
        // recreating the service after it is killed.
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "SHOW_FLOATING_CAMERA":
                        if (!showing) {
                            synchronized (lock) {
                                if (!starting) {
                                    starting = true;
                                    addCameraView();
                                    starting = false;
                                }
                            }
                        }
                        break;
                    case "CLOSE_FLOATING_CAMERA":
                        stopFloatingCamera();
                        break;
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            displayMetrics = DimensionUtils.getDisplayMetrics(this);
            if (displayMetrics == null) {
                displayMetrics = getResources().getDisplayMetrics();
            }
            // Re-clamps the window after a rotation or other change. With a width of 1080, a
            // window of 160 and a margin of 20, x is capped at 900. Before any window exists,
            // layoutParams is null, and the exception is swallowed.
            int maxX = displayMetrics.widthPixels - layoutParams.width - margin;
            int maxY = displayMetrics.heightPixels - layoutParams.height - margin;

            if (layoutParams.x > maxX) {
                layoutParams.x = maxX;
            } else if (layoutParams.x < margin) {
                layoutParams.x = margin;
            }

            if (layoutParams.y > maxY) {
                layoutParams.y = maxY;
            } else if (layoutParams.y < margin) {
                layoutParams.y = margin;
            }

            windowManager.updateViewLayout(floatingView, layoutParams);
            cameraView.requestLayout();
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onDestroy() {
        // Runs for both stopSelf and stopService. Each teardown step has its own try, so a failed
        // removeView still lets the camera stop.
        showing = false;
        RecordPrefs.setShowCamera(this, false);
        EventBusUtils.post(new EncodeOptions(1, false));
        if (floatingView != null && windowManager != null) {
            try {
                windowManager.removeView(floatingView);
            } catch (Throwable ignored) {

            }
        }

        if (cameraView != null) {
            try {
                cameraView.stop();
            } catch (Throwable ignored) {

            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_close:
                    // The window is removed immediately before the service stops, so the second
                    // removeView in onDestroy throws and is ignored.
                    windowManager.removeViewImmediate(floatingView);
                    stopFloatingCamera();
                    break;
                case R.id.btn_switch:
                    // Switches between the back and front cameras and turns auto focus back on
                    // after each switch. The 2-second auto-hide then restarts so the controller
                    // stays visible while it is in use.
                    if (cameraView.getFacing() == CameraView.FACING_BACK) {
                        cameraView.setFacing(CameraView.FACING_FRONT);
                        cameraView.setAutoFocus(true);
                    } else {
                        cameraView.setFacing(CameraView.FACING_BACK);
                        cameraView.setAutoFocus(true);
                    }
                    floatingView.removeCallbacks(hideRunnable);
                    floatingView.postDelayed(hideRunnable, 2000);
                    break;
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Shared exit path for the close button and for a failed addCameraView.
     */
    private void stopFloatingCamera() {
        showing = false;
        try {
            stopSelf();
        } catch (Throwable ignored) {

        }
    }

    /**
     * Resizes from the width at touch-down, using the larger of the horizontal and vertical finger
     * offsets so the window stays square. With minSize 160, maxSize 320 and startWidth 200,
     * offsets of 50 and -10 give 250, and an offset of 200 is capped at 320.
     */
    private final GestureAdapter resizeListener = new GestureAdapter() {
        private int startWidth;

        @Override
        public boolean onDown(MotionEvent e) {
            startWidth = layoutParams.width;
            // Cancels the pending hide so the controller cannot vanish during a resize; onUp
            // re-arms it for 2 seconds.
            floatingView.removeCallbacks(hideRunnable);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                int offset = Math.max((int) (e2.getRawX() - e1.getRawX()), (int) (e2.getRawY() - e1.getRawY()));
                int size = Math.max(Math.min(startWidth + offset, maxSize), minSize);
                layoutParams.width = size;
                layoutParams.height = size;
                windowManager.updateViewLayout(floatingView, layoutParams);
            } catch (Throwable ignored) {

            }
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            floatingView.removeCallbacks(hideRunnable);
            floatingView.postDelayed(hideRunnable, 2000);
            return super.onUp(event);
        }
    };

    /**
     * Moves the window by the finger's offset from the touch-down position, or toggles the
     * controller on a tap.
     */
    private final GestureAdapter dragListener = new GestureAdapter() {
        private int startX, startY;
        // Set by a drag, so the lift restarts the auto-hide that the down event cancelled.
        private boolean dragged;

        @Override
        public boolean onDown(MotionEvent e) {
            // Positions are captured at touch-down, because onScroll offsets are measured from the
            // first event, not from the previous move.
            startX = layoutParams.x;
            startY = layoutParams.y;
            dragged = false;
            floatingView.removeCallbacks(hideRunnable);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            // A tap re-arms the hide through onSingleTapUp, so here only a drag restarts the
            // 3-second timer, and only while the controller is shown.
            if (dragged && controllerView.getVisibility() == View.VISIBLE) {
                floatingView.removeCallbacks(hideRunnable);
                floatingView.postDelayed(hideRunnable, 3000);
            }
            return super.onUp(event);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            try {
                if (controllerView.getVisibility() == View.VISIBLE) {
                    // A fade-out ends by setting GONE. A fade-in first makes the view visible so
                    // the alpha change can be seen, then arms the 3-second hide when it finishes.
                    controllerView.animate().alpha(0).setDuration(250).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            controllerView.setVisibility(View.GONE);
                        }
                    }).start();
                } else {
                    controllerView.setVisibility(View.VISIBLE);
                    controllerView.animate().alpha(1).setDuration(250).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            floatingView.removeCallbacks(hideRunnable);
                            floatingView.postDelayed(hideRunnable, 3000);
                        }
                    }).start();
                }
            } catch (Throwable ignored) {

            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            dragged = true;
            try {
                int offsetX = (int) (e2.getRawX() - e1.getRawX());
                int offsetY = (int) (e2.getRawY() - e1.getRawY());
                // With a width of 1080, a window of 160 and a margin of 20, x ranges from 20 to
                // 900, so a startX of 850 plus an offset of 100 is held at 900.
                layoutParams.x = Math.max(Math.min(displayMetrics.widthPixels - layoutParams.width - margin, offsetX + startX), margin);
                layoutParams.y = Math.max(Math.min(displayMetrics.heightPixels - layoutParams.height - margin, offsetY + startY), margin);
                windowManager.updateViewLayout(floatingView, layoutParams);
            } catch (Throwable ignored) {

            }
            return true;
        }
    };

    /**
     * If onCreate's fields are missing, nothing happens and showing stays false. Any failure while
     * building, adding or starting the window stops the service.
     */
    private void addCameraView() {
        if (inflater != null && windowManager != null && displayMetrics != null) {
            try {
                floatingView = inflater.inflate(R.layout.layout_floating_camera_view, null);
                cameraView = floatingView.findViewById(R.id.camera_view);
                controllerView = floatingView.findViewById(R.id.controller_view);
                View resizeHandle = floatingView.findViewById(R.id.btn_resize);
                floatingView.findViewById(R.id.btn_close).setOnClickListener(this);
                floatingView.findViewById(R.id.btn_switch).setOnClickListener(this);

                layoutParams = new LayoutParams();
                // TYPE_APPLICATION_OVERLAY is required for overlays from Android O onward.
                // FLAG_NOT_FOCUSABLE sends key input to the app underneath.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParams.type = LayoutParams.TYPE_PHONE;
                }
                layoutParams.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.gravity = Gravity.TOP | Gravity.START;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                layoutParams.windowAnimations = android.R.style.Animation_Dialog;

                // Starts at the minimum size near the top-left corner, 24dp down.
                layoutParams.width = minSize;
                layoutParams.height = minSize;
                layoutParams.x = margin;
                layoutParams.y = DimensionUtils.dpToPx(this, 24f);
                windowManager.addView(floatingView, layoutParams);

                cameraView.setAdjustViewBounds(true);
                cameraView.start();

                // Touch handling is attached after the window is added and the camera has started.
                // The resize handle gets its own detector, so its touches resize rather than drag.
                attachTouchListener(resizeHandle, resizeListener);
                attachTouchListener(floatingView, dragListener);

                floatingView.removeCallbacks(hideRunnable);
                floatingView.postDelayed(hideRunnable, 3000);
                showing = true;
            } catch (Throwable e) {
                stopFloatingCamera();
            }
        }
    }

    /**
     * Creates the GestureDetector lazily on the first touch and passes every event to it.
     * GestureDetector has no callback for ACTION_UP, so on that event the adapter's onUp result is
     * returned, which lets both listeners re-arm the auto-hide when the finger lifts.
     */
    private void attachTouchListener(View view, final GestureAdapter gestureAdapter) {
        view.setOnTouchListener(new OnTouchListener() {
            private GestureDetector gestureDetector;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(FloatingCameraService.this, gestureAdapter);
                }

                boolean touchResult = gestureDetector.onTouchEvent(event);
                if (gestureAdapter != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    return gestureAdapter.onUp(event);
                }
                return touchResult;
            }
        });
    }
}
