/*
 * Shows a draggable camera bubble and a full-width trash strip as two system overlay windows,
 * driven by start intents. A show intent runs addViews, which can animate the bubble in from a
 * given screen point and schedules autoHideTask to dim the bubble, tuck it against its edge and
 * save its position. Touches go through a GestureDetector into touchListener. Dragging moves the
 * bubble and pulls the close target up. Releasing snaps the bubble to the nearest side edge, or,
 * over the enlarged target, animates it into the target, posts an event and stops the service,
 * while a tap starts ScreenshotActivity. bubbleParams, trashParams, isAnimating and isTouchHeld
 * are shared by all these paths, and the touch and configuration handlers rely on addViews having
 * created the params, with any exception swallowed.
 */
package com.elletor.videoeditor.screenrecorder.services;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.ScreenshotActivity;
import com.elletor.videoeditor.screenrecorder.widget.GestureAdapter;

import unnamed.DimensionUtils;
import unnamed.EncodeOptions;
import unnamed.EventBusUtils;
import unnamed.OverlayPermission;
import unnamed.ParseUtils;
import unnamed.RecordPrefs;

public class FloatingScreenshotService extends Service {
    private static final String ACTION_SHOW_FLOATING_SCREENSHOT = "SHOW_FLOATING_SCREENSHOT";
    private static final String ACTION_CLOSE_FLOATING_SCREENSHOT = "CLOSE_FLOATING_SCREENSHOT";
    private LayoutInflater inflater;
    private WindowManager windowManager;

    private ImageView bubbleView;
    private WindowManager.LayoutParams bubbleParams;
    private DisplayMetrics displayMetrics;
    /**
     * Smallest y the bubble is left at after a release or a configuration change; dragging itself
     * may go higher, down to edgeMargin.
     */
    private int topBound;
    /**
     * Gap kept between the bubble and the screen sides. It is 0 dp here, so "on an edge" means x
     * == 0 or x == width - bubble width.
     */
    private int edgeMargin;
    private int iconSize;

    private View trashView;
    private View closeView;
    private WindowManager.LayoutParams trashParams;

    /**
     * Only guards the isStarting check in onStartCommand, so a second show request cannot start
     * building windows while addViews runs.
     */
    private final Object lock = new Object();
    /**
     * Set by every running bubble animation and cleared at its end; while it is true, onDown,
     * onScroll and onSingleTapUp do nothing and onUp skips the snap.
     */
    private boolean isAnimating;
    private boolean isShowing;
    private boolean isStarting;
    /**
     * True from onDown until onUp; animation end handlers read it to tell whether the finger has
     * already been lifted.
     */
    private boolean isTouchHeld;
    private int closeSize;
    private int trashHeight;

    /**
     * Dims and shrinks the bubble and slides it half off its edge: a bubble at x <= edgeMargin
     * moves left, any other bubble moves right. For example, a 144 px bubble on the right edge
     * shifts by 0.45 × 144 = 64.8 px. The window position itself is not changed, so the saved
     * location is the snapped edge position, not the shifted one.
     */
    private Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            try {
                float x = bubbleParams.x <= edgeMargin ? -1 : 1;
                x *= (bubbleParams.width * 0.45f);
                bubbleView.animate()
                        .alpha(0.3f)
                        .scaleX(0.8f)
                        .scaleY(0.8f)
                        .translationX(x)
                        .setDuration(150)
                        .start();
                // Persisted here so getStartPoint can restore the bubble at the same place the
                // next time the service shows it.
                RecordPrefs.setScreenshotLocation(FloatingScreenshotService.this, bubbleParams.x, bubbleParams.y);
            } catch (Throwable ignored) {
            }
        }
    };

    /**
     * Does nothing without overlay permission. Showing goes through onStartCommand; hiding uses
     * stopService, which leads straight to onDestroy.
     */
    public static void setVisible(Context context, boolean visible) {
        if (OverlayPermission.canDrawOverlays(context)) {
            if (visible) {
                context.startService(new Intent(context, FloatingScreenshotService.class)
                        .setAction(FloatingScreenshotService.ACTION_SHOW_FLOATING_SCREENSHOT));
            } else {
                // stopService does not deliver this intent to onStartCommand, so closeService, and
                // with it the preference reset, is not run on this path.
                context.stopService(new Intent(context, FloatingScreenshotService.class)
                        .setAction(FloatingScreenshotService.ACTION_CLOSE_FLOATING_SCREENSHOT));
            }
        }
    }

    /**
     * Like setVisible, but passes a two-element screen location that addViews uses as the point
     * the bubble grows out of.
     */
    public static void setVisibleAt(Context context, boolean visible, int[] controlLocation) {
        if (OverlayPermission.canDrawOverlays(context)) {
            if (visible) {
                context.startService(new Intent(context, FloatingScreenshotService.class)
                        .setAction(FloatingScreenshotService.ACTION_SHOW_FLOATING_SCREENSHOT)
                        .putExtra("location", controlLocation));
            } else {
                context.stopService(new Intent(context, FloatingScreenshotService.class)
                        .setAction(FloatingScreenshotService.ACTION_CLOSE_FLOATING_SCREENSHOT));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Falls back to the resource metrics when the helper returns null, so displayMetrics is
        // never null after this.
        displayMetrics = DimensionUtils.getDisplayMetrics(this);
        if (displayMetrics==null){
            displayMetrics = this.getResources().getDisplayMetrics();
        }
        // All sizes are converted from dp once. At a density of 3, for example, 48 dp gives a 144
        // px bubble and 150 dp gives a 450 px trash strip.
        topBound = DimensionUtils.dpToPx(this, 24);
        edgeMargin = DimensionUtils.dpToPx(this, 0);
        iconSize = DimensionUtils.dpToPx(this, 48);
        closeSize = DimensionUtils.dpToPx(this, 50);
        trashHeight = DimensionUtils.dpToPx(this, 150);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case ACTION_SHOW_FLOATING_SCREENSHOT:
                        // isShowing stops a repeated show intent from adding a second pair of
                        // windows; isStarting covers the time while addViews is still running.
                        if (!isShowing) {
                            synchronized (lock) {
                                if (!isStarting) {
                                    isStarting = true;
                                    addViews(intent.getIntArrayExtra("location"));
                                    isStarting = false;
                                }
                            }
                        }
                        break;
                    case ACTION_CLOSE_FLOATING_SCREENSHOT:
                        closeService();
                        break;
                }
            }
        }
        // The system will not recreate the service after killing it; the bubble returns only on a
        // new show request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isShowing = false;
        // Removing the bubble window first matters only for ordering: if that removal throws, the
        // trash window is left, because both share one catch.
        if (bubbleView != null && windowManager != null) {
            try {
                bubbleView.removeCallbacks(autoHideTask);
                windowManager.removeView(bubbleView);
                windowManager.removeView(trashView);
            } catch (Throwable ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The catch also covers a configuration change that arrives before addViews has created
        // bubbleParams and trashParams.
        try {
            displayMetrics = DimensionUtils.getDisplayMetrics(this);
            if (displayMetrics==null){
                displayMetrics = this.getResources().getDisplayMetrics();
            }
            trashParams.x = 0;
            trashParams.y = displayMetrics.heightPixels - trashHeight;

            // Snaps to the side holding the bubble's centre. For example, on a 2340 px wide screen
            // a 144 px bubble at x = 1200 has centre 1272 >= 1170, so it moves to 2340 - 144 =
            // 2196.
            int x = bubbleParams.x + bubbleParams.width / 2 >= displayMetrics.widthPixels / 2 ?
                    displayMetrics.widthPixels - bubbleParams.width - edgeMargin : edgeMargin;
            // Only a y that is now past the screen height is pulled back. For example, y = 1500
            // after turning to a 1080 px tall screen becomes 1080 - 144 = 936.
            int y = bubbleParams.y < topBound ? topBound :
                    (bubbleParams.y < displayMetrics.heightPixels ? bubbleParams.y : displayMetrics.heightPixels - bubbleParams.height - edgeMargin);

            bubbleParams.x = x;
            bubbleParams.y = y;
            windowManager.updateViewLayout(bubbleView, bubbleParams);
            windowManager.updateViewLayout(trashView, trashParams);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears the saved "floating screenshot" setting, so the bubble stays off; stopSelf then leads
     * to onDestroy, which removes the windows.
     */
    private void closeService() {
        isShowing = false;
        try {
            RecordPrefs.setFloatingScreenshot(FloatingScreenshotService.this, false);
            FloatingScreenshotService.this.stopSelf();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Needs bubbleParams.width and height already set, because the edge limits are computed from
     * them.
     */
    private Point getStartPoint() {
        Point point = new Point(edgeMargin, displayMetrics.heightPixels / 2 - iconSize);
        int[] location = RecordPrefs.getScreenshotLocation(this);
        int maxX = displayMetrics.widthPixels - bubbleParams.width - edgeMargin;
        int maxY = displayMetrics.heightPixels - bubbleParams.height - edgeMargin;
        // A saved x that is not exactly on an edge falls back to the left edge
        if (location[0] < 0 || location[0] > maxX || (location[0] > 0 && location[0] < maxX)) {
            location[0] = edgeMargin;
        }
        // An out-of-range y, such as one saved in another orientation, falls back to one icon
        // height above the vertical middle.
        if (location[1] < topBound || location[1] > maxY) {
            location[1] = displayMetrics.heightPixels / 2 - iconSize;
        }
        point.x = location[0];
        point.y = location[1];
        return point;
    }

    /**
     * Builds both overlay windows and shows them. Any failure while building them stops the
     * service instead of leaving half of the overlay on screen.
     */
    private void addViews(int[] controlLocation) {
        if (inflater == null || windowManager == null) return;
        try {
            // Zero in either coordinate counts as "no location", so the bubble then appears
            // directly at its start point.
            boolean hasControlLocation = controlLocation != null && controlLocation.length == 2 &&
                    controlLocation[0] > 0 && controlLocation[1] > 0;
            bubbleView = new ImageView(this);
            bubbleView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            bubbleView.setBackgroundResource(R.drawable.ic_floating_camera_bg);
            bubbleView.setImageResource(R.drawable.ic_photo_camera_white_24dp);
            bubbleView.setHapticFeedbackEnabled(true);
            bubbleParams = createLayoutParams();
            bubbleParams.windowAnimations = android.R.style.Animation_Dialog;
            bubbleParams.width = iconSize;
            bubbleParams.height = iconSize;
            Point startPoint = getStartPoint();
            bubbleParams.x = startPoint.x;
            bubbleParams.y = startPoint.y;

            if (hasControlLocation) {
                // Scales the bubble so its image is 24 px wide. For example, with a 144 px icon
                // the ratio is 24 / 144 ≈ 0.167.
                float ratioX = 24.0f / iconSize;
                float ratioY = 24.0f / iconSize;
                bubbleView.setScaleX(ratioX);
                bubbleView.setScaleY(ratioY);
                bubbleView.setAlpha(0.0f);
                // The scaled image stays centred in its window, so the window is moved back by the
                // empty margin. For example, (1 - 0.167) × 144 / 2 = 60 px, so the image's corner
                // sits on the control point.
                int diffX = (int) ((1.0f - ratioX) * iconSize) / 2;
                int diffY = (int) ((1.0f - ratioY) * iconSize) / 2;
                bubbleParams.x = controlLocation[0] - diffX;
                bubbleParams.y = controlLocation[1] - diffY;
                // When growing from a control, the target is always the default left-middle spot,
                // not the saved location.
                startPoint.x = edgeMargin;
                startPoint.y = displayMetrics.heightPixels / 2 - iconSize;
            }
            trashParams = createLayoutParams();
            trashParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            trashParams.height = trashHeight;
            trashParams.x = 0;
            trashParams.y = displayMetrics.heightPixels - trashHeight;
            trashView = inflater.inflate(R.layout.floating_trash_view, null);
            closeView = trashView.findViewById(R.id.img_close);
            // Centres the close target horizontally and moves it down by the full strip height,
            // out of sight until a drag brings it in.
            closeView.setTranslationX((displayMetrics.widthPixels - closeSize) / 2.0f);
            closeView.setTranslationY(trashHeight);
            // The strip window is added but stays GONE until followTouch shows it on the first
            // drag movement.
            trashView.setVisibility(View.GONE);
            windowManager.addView(bubbleView, bubbleParams);
            windowManager.addView(trashView, trashParams);
            bubbleView.postDelayed(autoHideTask, 3000);
            isShowing = true;
            if (hasControlLocation) {
                // The scale passed here matches the scale set above, so the animation starts from
                // the same 24 px image.
                animateIn(bubbleParams.x, startPoint.x, bubbleParams.y, startPoint.y, (24.0f / iconSize), (24.0f / iconSize));
            }
            attachTouchListener(bubbleView, touchListener);
        } catch (Throwable ignored) {
            // Also reached if either addView throws, for example when the overlay permission has
            // been revoked.
            closeService();
        }
    }

    /**
     * Animates alpha, scale and window position together for 1 s. Alpha and scale are applied to
     * the view, while x and y are written into bubbleParams and pushed with updateViewLayout on
     * every frame.
     */
    private void animateIn(int fromX, int toX, int fromY, int toY, float scaleFromX, float scaleFromY) {
        PropertyValuesHolder scHolderX = PropertyValuesHolder.ofFloat("scaleX", scaleFromX, 1);
        PropertyValuesHolder scHolderY = PropertyValuesHolder.ofFloat("scaleY", scaleFromY, 1);
        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("alpha", 0, 1),
                scHolderX, scHolderY,
                PropertyValuesHolder.ofInt("x", fromX, toX),
                PropertyValuesHolder.ofInt("y", fromY, toY));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    // Set on each frame, not at start, so gestures are blocked only once frames
                    // are running.
                    isAnimating = true;
                    Float alpha = (Float) animation.getAnimatedValue("alpha");
                    Integer x = (Integer) animation.getAnimatedValue("x");
                    Integer y = (Integer) animation.getAnimatedValue("y");
                    Float scX = (Float) animation.getAnimatedValue("scaleX");
                    Float scY = (Float) animation.getAnimatedValue("scaleY");
                    if (alpha != null) {
                        bubbleView.setAlpha(alpha);
                    }
                    if (scX != null && scY != null) {
                        bubbleView.setScaleX(scX);
                        bubbleView.setScaleY(scY);
                    }
                    if (x != null && y != null) {
                        bubbleParams.x = x;
                        bubbleParams.y = y;
                        windowManager.updateViewLayout(bubbleView, bubbleParams);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }
        });
        valueAnimator.setDuration(1000);
        valueAnimator.start();
    }

    /**
     * The O branch uses the overlay type that newer Android versions require; older versions use
     * the phone window type.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Not focusable, so key input keeps going to the app underneath while the overlay is
        // shown.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With top-start gravity, params x and y are plain offsets from the screen's top-left
        // corner, which is what every position calculation here assumes.
        params.gravity = Gravity.TOP | Gravity.START;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * Moves only the bubble window over 250 ms, used for the snap after a release.
     */
    private void animatePosition(int fromX, int toX, int fromY, int toY) {
        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", fromX, toX),
                PropertyValuesHolder.ofInt("y", fromY, toY)
        );
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    isAnimating = true;
                    Integer x = (Integer) animation.getAnimatedValue("x");
                    Integer y = (Integer) animation.getAnimatedValue("y");
                    if (x != null && y != null) {
                        bubbleParams.x = x;
                        bubbleParams.y = y;
                        windowManager.updateViewLayout(bubbleView, bubbleParams);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                // Runs the task directly rather than posting it, so the bubble dims and its
                // position is saved as soon as the snap ends, unless a new touch has started.
                if (!isTouchHeld) {
                    autoHideTask.run();
                }
            }
        });
        valueAnimator.setDuration(250);
        valueAnimator.start();
    }

    /**
     * Gesture callbacks for the bubble. onUp is called from attachTouchListener on ACTION_UP, not
     * by the GestureDetector.
     */
    private final GestureAdapter touchListener = new GestureAdapter() {
        // Bubble position at the start of the touch; onScroll adds the finger's total movement to
        // it.
        private int startX;
        private int startY;

        @Override
        public boolean onDown(MotionEvent e) {
            isTouchHeld = true;
            if (!isAnimating) {
                try {
                    startX = bubbleParams.x;
                    startY = bubbleParams.y;
                    // Cancels the pending dim and undoes any tuck, so the bubble is at full size
                    // and position while it is touched.
                    bubbleView.removeCallbacks(autoHideTask);
                    bubbleView.animate()
                            .alpha(1.0f)
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .translationX(0)
                            .setDuration(100)
                            .start();
                } catch (Throwable ignored) {
                }
                // Returning true makes onTouch report the down event as handled, so the view keeps
                // receiving the rest of the gesture.
                return true;
            }
            return super.onDown(e);
        }

        @Override
        public boolean onUp(MotionEvent e) {
            isTouchHeld = false;
            try {
                // Finishing into the close target is checked first and ignores isAnimating,
                // because the bubble may still be moving toward the target.
                if (isCloseTargetEnlarged() && isOverCloseTarget(bubbleParams.x, bubbleParams.y)) {
                    animateIntoClose();
                } else if (!isAnimating) {
                    // For example, width 1080, bubble 144 at x = 500: the centre is 572 >= 540, so
                    // the bubble snaps to 936.
                    int toX = (bubbleParams.x + bubbleParams.width / 2) >= displayMetrics.widthPixels / 2.0f ?
                            displayMetrics.widthPixels - bubbleParams.width - edgeMargin : edgeMargin;
                    int fromX = bubbleParams.x;
                    int fromY = bubbleParams.y;
                    // Undoes a drag above topBound, which onScroll allows because it clamps only
                    // to edgeMargin.
                    int toY = bubbleParams.y < topBound ? topBound : bubbleParams.y;
                    animatePosition(fromX, toX, fromY, toY);
                    hideTrash();
                    return true;
                }
            } catch (Throwable ignored) {
            }
            return super.onUp(e);
        }

        // A tap also gets onUp right after it, so a tap runs the snap as well.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!isAnimating) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // Service context.
                    startActivity(new Intent(FloatingScreenshotService.this, ScreenshotActivity.class)
                            .setAction("com.elletor.videoeditor.screenrecorder.TAKE_SCREENSHOT")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable ignored) {
                }
                return true;
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isAnimating) {
                try {
                    // The raw offset from the down event (e1) is used rather than distanceX/Y, so
                    // rounding does not build up over many moves.
                    int translationX = (int) (e2.getRawX() - e1.getRawX());
                    int translationY = (int) (e2.getRawY() - e1.getRawY());
                    // Keeps the whole bubble on screen horizontally, between edgeMargin and width
                    // - bubble width - edgeMargin.
                    bubbleParams.x = Math.max(Math.min(displayMetrics.widthPixels - bubbleParams.width - edgeMargin, translationX + startX), edgeMargin);
                    bubbleParams.y = Math.max(Math.min(displayMetrics.heightPixels - bubbleParams.height - edgeMargin, translationY + startY), edgeMargin);
                    windowManager.updateViewLayout(bubbleView, bubbleParams);
                } catch (Throwable ignored) {
                }
                // Called even if the position update above threw, so the close target still
                // follows the finger.
                followTouch(e2.getRawX(), e2.getRawY());
            }
            return true;
        }

        // Fades the strip before hiding it and resets alpha to 1, so the next drag shows it fully
        // opaque.
        private void hideTrash() {
            trashView.animate()
                    .alpha(0.1f)
                    .setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            trashView.setVisibility(View.GONE);
                            trashView.setAlpha(1.0f);
                        }
                    })
                    .start();
            closeView.animate()
                    .translationY(trashHeight)
                    .setDuration(150)
                    .start();
        }

        // Slides the close target out of the strip and pulls the bubble down with it, then posts
        // the event and closes the service.
        private void animateIntoClose() {
            try {
                // Distance the close target still has to travel. For example, at translationY 170
                // with a 450 px strip it is 280 px.
                final float extra = trashHeight - closeView.getTranslationY();
                closeView.animate()
                        .translationY(trashHeight)
                        .setDuration(150)
                        .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                try {
                                    isAnimating = true;
                                    // For a ViewPropertyAnimator the animated value is the
                                    // fraction from 0 to 1. Each frame adds fraction × extra to y,
                                    // so the movement grows as the animation goes on, while alpha
                                    // falls to 0.
                                    Float fraction = (Float) animation.getAnimatedValue();
                                    if (fraction != null) {
                                        bubbleParams.y += fraction * extra;
                                        bubbleView.setAlpha(1 - fraction);
                                        windowManager.updateViewLayout(bubbleView, bubbleParams);
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        })
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    isAnimating = false;
                                    trashView.setVisibility(View.GONE);
                                    trashView.setAlpha(1.0f);
                                    // Posted before closeService, so anything that listens for
                                    // this event is told before the windows are removed in
                                    // onDestroy.
                                    EventBusUtils.post(new EncodeOptions(2));
                                    closeService();
                                } catch (Throwable ignored) {
                                }
                            }
                        })
                        .start();
            } catch (Throwable ignored) {
            }
        }

        // Shifts the close target horizontally toward the touch, by up to 0.7 × closeSize. The
        // percentage is the distance from the centre relative to half the width: 100 at x = 0 and
        // 0 at the centre.
        private float offsetX(float x) {
            // For example, width 1080, 144 px icon and a 150 px closeSize: centre 540, range 468,
            // maxOffset 105. x = 270 gives a percentage of 50 toward -105, while x = 500 is at or
            // past range, so it gives (500 / 540 - 1) × 100 ≈ -7.4.
            float center = displayMetrics.widthPixels / 2f;
            float range = center - iconSize / 2f;
            float maxOffset = closeSize * 0.7f;
            if (x < range) {
                return ParseUtils.percentToValue((1 - x / center) * 100, 0, -maxOffset);
            } else {
                return ParseUtils.percentToValue((x / center - 1) * 100, 0, maxOffset);
            }
        }

        // Same scheme on the vertical axis with the signs swapped: a finger in the upper half gets
        // a bound of +maxOffset and a finger in the lower half gets -maxOffset.
        private float offsetY(float y) {
            float center = displayMetrics.heightPixels / 2f;
            float range = center - iconSize / 2f;
            float maxOffset = closeSize * 0.7f;
            if (y < range) {
                return ParseUtils.percentToValue((1 - y / center) * 100, 0, maxOffset);
            } else {
                return ParseUtils.percentToValue((y / center - 1) * 100, 0, -maxOffset);
            }
        }

        // True if any corner of the bubble square at (x, y) lies in the close target's box, grown
        // by half a closeSize on each side. For example, closeSize 150 gives a 300 px square.
        private boolean isOverCloseTarget(float x, float y) {
            int[] location = new int[2];
            closeView.getLocationOnScreen(location);
            float padding = closeSize * 0.5f;
            RectF rectF = new RectF(location[0] - padding, location[1] - padding,
                    location[0] + closeSize + padding, location[1] + closeSize + padding);
            return rectF.contains(x, y) ||
                    rectF.contains(x + iconSize, y + iconSize) ||
                    rectF.contains(x, y + iconSize) ||
                    rectF.contains(x + iconSize, y);
        }

        // "Enlarged" means animateSize has grown the close target past closeSize. Leaving the
        // zone resets it to exactly closeSize.
        private boolean isCloseTargetEnlarged() {
            try {
                ViewGroup.LayoutParams layoutParams = closeView.getLayoutParams();
                if (layoutParams != null) {
                    return layoutParams.width > closeSize && layoutParams.height > closeSize;
                }
            } catch (Throwable ignored) {
            }
            return false;
        }

        // The first move of a drag shows the strip and animates the close target in over 250 ms.
        // Later moves set its position directly and handle catching the bubble.
        private void followTouch(float x, float y) {
            try {
                if (trashView.getVisibility() != View.VISIBLE) {
                    trashView.setVisibility(View.VISIBLE);
                    // The target sits a third of the way down the strip, shifted toward the finger
                    // by offsetX and offsetY.
                    float translationX = (displayMetrics.widthPixels - closeSize) / 2.0f + offsetX(x);
                    float translationY = trashHeight / 3.0f + offsetY(y);
                    closeView.animate()
                            .translationX(translationX)
                            .translationY(translationY)
                            .setDuration(250)
                            .start();
                } else {
                    float translationX = (displayMetrics.widthPixels - closeSize) / 2.0f + offsetX(x);
                    float translationY = trashHeight / 3.0f + offsetY(y);
                    closeView.setTranslationX(translationX);
                    closeView.setTranslationY(translationY);
                    // The check uses the position onScroll has just set from the finger, so the
                    // bubble is caught or released depending on where the finger would put it.
                    if (isOverCloseTarget(bubbleParams.x, bubbleParams.y)) {
                        boolean enlarged = isCloseTargetEnlarged();
                        // The target grows to 1.25 × closeSize. For example, 150 becomes 188.
                        int width = Math.round(closeSize * 1.25f);
                        int height = Math.round(closeSize * 1.25f);
                        int[] location = new int[2];
                        closeView.getLocationOnScreen(location);
                        // Centres the bubble on the enlarged target. For example, 188 - 144 = 44,
                        // so the bubble is placed 22 px in from the target's corner.
                        int outX = Math.round((width - bubbleParams.width) / 2.0f);
                        int outY = Math.round((height - bubbleParams.height) / 2.0f);
                        // Once the target is enlarged, each move snaps the bubble straight onto
                        // it, replacing the position onScroll set. Before that, the target grows
                        // and the bubble is animated in; isAnimating then blocks onScroll, so this
                        // branch is not re-entered mid-animation.
                        if (enlarged) {
                            bubbleParams.x = location[0] + outX;
                            bubbleParams.y = location[1] + outY;
                            windowManager.updateViewLayout(bubbleView, bubbleParams);
                        } else {
                            animateSize(closeSize, width, closeSize, height);
                            animateToPoint(bubbleParams.x, location[0] + outX, bubbleParams.y, location[1] + outY);
                        }
                    } else {
                        // Leaving the zone shrinks the target back at once, which also makes
                        // isCloseTargetEnlarged false for the next release.
                        ViewGroup.LayoutParams layoutParams = closeView.getLayoutParams();
                        layoutParams.width = closeSize;
                        layoutParams.height = closeSize;
                        closeView.requestLayout();
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Animates the close target's layout width and height; the "x" and "y" holders carry width
        // and height here.
        private void animateSize(int fromWidth, int toWidth, int fromHeight, int toHeight) {
            ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt("x", fromWidth, toWidth),
                    PropertyValuesHolder.ofInt("y", fromHeight, toHeight)
            );
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        Integer x = (Integer) animation.getAnimatedValue("x");
                        Integer y = (Integer) animation.getAnimatedValue("y");
                        if (x != null && y != null) {
                            ViewGroup.LayoutParams layoutParams = closeView.getLayoutParams();
                            layoutParams.width = x;
                            layoutParams.height = y;
                            closeView.requestLayout();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            valueAnimator.setDuration(250);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // FLAG_IGNORE_GLOBAL_SETTING makes the vibration play even when haptic
                    // feedback is turned off in system settings.
                    bubbleView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            });
            valueAnimator.start();
        }

        // Moves the bubble onto the target over 150 ms, keeping isAnimating set so drags and the
        // snap in onUp are held off until it ends.
        private void animateToPoint(int fromX, int toX, int fromY, int toY) {
            ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt("x", fromX, toX),
                    PropertyValuesHolder.ofInt("y", fromY, toY)
            );
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        isAnimating = true;
                        Integer x = (Integer) animation.getAnimatedValue("x");
                        Integer y = (Integer) animation.getAnimatedValue("y");
                        if (x != null && y != null) {
                            bubbleParams.x = x;
                            bubbleParams.y = y;
                            windowManager.updateViewLayout(bubbleView, bubbleParams);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // If the finger was lifted during the move, onUp skipped its handling because
                    // isAnimating was set, so the close is finished here; otherwise gestures are
                    // unblocked.
                    if (!isTouchHeld && isCloseTargetEnlarged() && isOverCloseTarget(bubbleParams.x, bubbleParams.y)) {
                        animateIntoClose();
                    } else {
                        isAnimating = false;
                    }
                }
            });
            valueAnimator.setDuration(150);
            valueAnimator.start();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchListener(View view, final GestureAdapter gestureListener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Created on the first touch and reused for every later touch on this view.
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(FloatingScreenshotService.this, gestureListener);
                }
                boolean handled = gestureDetector.onTouchEvent(event);
                if (gestureListener != null) {
                    final int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_UP) {
                        return gestureListener.onUp(event);
                    }
                }
                return handled;
            }
        });
    }
}
