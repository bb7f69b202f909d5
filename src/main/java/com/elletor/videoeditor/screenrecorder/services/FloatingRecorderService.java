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
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;
import com.elletor.videoeditor.screenrecorder.activity.OverlayActivity;
import com.elletor.videoeditor.screenrecorder.activity.SplashActivity;
import com.elletor.videoeditor.screenrecorder.widget.GestureAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.DimensionUtils;
import unnamed.EncodeOptions;
import unnamed.EventBusUtils;
import unnamed.OverlayPermission;
import unnamed.ParseUtils;
import unnamed.RecordPrefs;
import unnamed.TimeFormatter;
import unnamed.TimeRange;

public class FloatingRecorderService extends Service implements View.OnClickListener {
    private static final String ACTION_START = "SHOW_FLOATING_RECORDER";
    private static final String ACTION_RESTART = "HIDE_AND_SHOW_FLOATING_RECORDER";
    private static final String ACTION_STOP = "CLOSE_FLOATING_RECORDER";
    /**
     * Alpha of the bubble when it rests against the edge.
     */
    private static final float ALPHA = 0.3f;
    private static final int SLIDE_DURATION = 250;
    private static final int COLLAPSE_DELAY = 4000;
    private static final int FADE_DURATION = 150;
    private static final float ENLARGE_FACTOR = 1.25f;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    private Handler handler;
    private DisplayMetrics displayMetrics;
    private int margin;
    private int topInset;
    private int iconSize;
    private int closeSize;
    private int menuWidth;
    private int menuHeight;
    private int trashHeight;
    private WindowManager.LayoutParams mainParams;
    private WindowManager.LayoutParams menuParams;
    private WindowManager.LayoutParams trashParams;

    private View mainView;
    private View floatingButton;

    private TextView estimateText;

    private View menuView;
    private View actionInternalView;
    private View secondaryActionView;
    private LinearLayout actionView;
    private LinearLayout controllerView;
    private View settingButton;
    private View pauseButton;
    private View recordButton;
    private View resumeButton;
    private View stopButton;
    private View tools2Button;

    private View overlay;
    private View trashView;
    private View closeImage;

    /**
     * True while the menu is open. It is set in onSingleTapUp and cleared when slideOutRunnable
     * finishes.
     */
    private boolean isMenuOpen;
    /**
     * While true, taps, drags and the snap on release are ignored.
     */
    private boolean isAnimating;
    private boolean isRecording;
    private boolean isTouching;
    private boolean isStarting;
    private boolean isShowing;
    /**
     * NO_ID means no menu action is pending.
     */
    private int clickedId = View.NO_ID;

    private final Object lock = new Object();
    private View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handler != null) {
                handler.removeCallbacks(slideOutRunnable);
                slideOutRunnable.run();
            }
        }
    };

    // Dims the bubble and pushes it half off the nearest edge, then runs any pending menu action
    private Runnable snapToEdgeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The bubble is pushed 45% of its width off the side it rests on. A 144 px bubble
                // shifts 64.8 px, left when x <= margin, else right.
                float tx = (mainParams.x <= margin ? -1f : 1f) * mainParams.width * 0.45f;
                mainView.animate().alpha(ALPHA).scaleX(0.8f).scaleY(0.8f).translationX(tx).setDuration(FADE_DURATION).start();
                RecordPrefs.setRecordLocation(FloatingRecorderService.this, mainParams.x, mainParams.y);
            } catch (Throwable ignored) {
            }

            // Menu actions run only here, after the menu has closed and the bubble has settled, so
            // any launched activity appears over a collapsed bubble.
            handleClickedAction();
        }
    };

    private Runnable slideOutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                isAnimating = true;
                // The menu shrinks toward the side the bubble is on, half a bubble width away.
                float tx = mainParams.x > margin ? mainParams.width / 2f : -mainParams.width / 2f;
                menuView.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(SLIDE_DURATION).translationX(tx).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            isMenuOpen = false;
                            isAnimating = false;
                            overlay.setVisibility(View.GONE);
                            // These views are reset on close because the recording event skips
                            // visibility changes while the menu is open or animating.
                            actionView.setVisibility(isRecording ? View.GONE : View.VISIBLE);
                            controllerView.setVisibility(isRecording ? View.VISIBLE : View.GONE);
                            menuView.setVisibility(View.GONE);
                            // If a finger is still on the bubble, neither the snap nor the pending
                            // action runs here.
                            if (!isTouching) {
                                snapToEdgeRunnable.run();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }).start();
            } catch (Throwable ignored) {
            }
        }
    };

    /**
     * Without overlay permission, neither a start nor a stop is sent.
     */
    public static void setShown(Context context, boolean shown) {
        if (OverlayPermission.canDrawOverlays(context)) {
            if (shown) {
                context.startService(new Intent(context, FloatingRecorderService.class).setAction(ACTION_START));
            } else {
                context.stopService(new Intent(context, FloatingRecorderService.class).setAction(ACTION_STOP));
            }
        }
    }

    public static void restart(Context context) {
        // A restart is only sent to a service that is already running.
        if (ServiceHelper.isServiceRunning(context, FloatingRecorderService.class) && OverlayPermission.canDrawOverlays(context)) {
            context.startService(new Intent(context, FloatingRecorderService.class).setAction(ACTION_RESTART));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler();
        displayMetrics = DimensionUtils.getDisplayMetrics(this);
        if (displayMetrics == null) {
            displayMetrics = getResources().getDisplayMetrics();
        }

        margin = DimensionUtils.toPixels(this, 0f);
        topInset = DimensionUtils.dpToPx(24f, displayMetrics);
        iconSize = DimensionUtils.dpToPx(48f, displayMetrics);
        closeSize = DimensionUtils.dpToPx(50f, displayMetrics);
        menuWidth = DimensionUtils.dpToPx(100f, displayMetrics);
        menuHeight = DimensionUtils.dpToPx(182f, displayMetrics);
        trashHeight = DimensionUtils.dpToPx(150f, displayMetrics);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                EventBusUtils.registerIfNeeded(this);
                switch (action) {
                    case ACTION_START:
                        if (!isShowing) {
                            // isShowing is set only at the end of createViews, so this lock and
                            // flag stop a second start from building a second set of windows.
                            synchronized (lock) {
                                if (!isStarting) {
                                    isStarting = true;
                                    createViews();
                                    isStarting = false;
                                }
                            }
                        }
                        break;
                    case ACTION_RESTART:
                        hideBubbleBriefly();
                        break;
                    case ACTION_STOP:
                        shutdown();
                        break;
                    default:
                        break;
                }
            }
        }
        // Not sticky: if the process is killed, the service is not recreated without a new start
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isShowing = false;
        EventBusUtils.unregister(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (windowManager != null) {
            try {
                // A failure in any removal skips the removals after it.
                mainView.removeCallbacks(snapToEdgeRunnable);
                windowManager.removeView(mainView);
                windowManager.removeView(trashView);
                windowManager.removeView(menuView);
                windowManager.removeView(overlay);
            } catch (Throwable ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            displayMetrics = DimensionUtils.getDisplayMetrics(this);
            if (displayMetrics == null) {
                displayMetrics = getResources().getDisplayMetrics();
            }
            trashParams.x = 0;
            trashParams.y = displayMetrics.heightPixels - trashHeight;
            // On rotation, the bubble snaps to the side nearest its centre, using the new screen
            // width.
            int x = mainParams.x + mainParams.width / 2 >= displayMetrics.widthPixels / 2
                    ? displayMetrics.widthPixels - mainParams.width - margin : margin;
            // y below topInset is raised to topInset, kept if still on screen, and otherwise moved
            // to the bottom edge minus its height and margin.
            int y = mainParams.y < topInset
                    ? topInset : (mainParams.y < displayMetrics.heightPixels
                    ? mainParams.y : displayMetrics.heightPixels - mainParams.height - margin);
            mainParams.x = x;
            mainParams.y = y;
            windowManager.updateViewLayout(mainView, mainParams);
            windowManager.updateViewLayout(trashView, trashParams);
        } catch (Throwable ignored) {
        }
        resetState();
        updateMenuPosition(true);
    }

    @Override
    public void onClick(View view) {
        // The id is only stored at this point; the action runs when the collapse finishes, through
        // snapToEdgeRunnable.
        clickedId = view.getId();
        overlayClickListener.onClick(null);
    }

    private void handleClickedAction() {
        switch (clickedId) {
            case R.id.btn_stop:
                MediaRecorderService.stopRecording(this);
                break;
            case R.id.btn_pause:
                MediaRecorderService.pauseRecording(this);
                // After a pause, the resume button is shown in place of pause.
                updatePlayButtons(false);
                break;
            case R.id.btn_resume:
                MediaRecorderService.resumeRecording(this);
                updatePlayButtons(true);
                break;
            case R.id.btn_record:
                startActivity(new Intent(this, OverlayActivity.class)
                        .setAction("com.elletor.videoeditor.screenrecorder.START_RECORDER")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.btn_tools:
            case R.id.btn_tools2:
                startActivity(new Intent(this, OverlayActivity.class)
                        .setAction("com.elletor.videoeditor.screenrecorder.SHOW_DIALOG_TOOLS")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.btn_home:
                if (!MainActivity.isRunning()) {
                    startActivity(new Intent(this, SplashActivity.class)
                            .setAction("com.elletor.videoeditor.screenrecorder.TAB_VIDEO")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startActivity(new Intent(this, MainActivity.class)
                            .setAction("com.elletor.videoeditor.screenrecorder.TAB_VIDEO")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case R.id.btn_setting:
                if (!MainActivity.isRunning()) {
                    startActivity(new Intent(this, SplashActivity.class)
                            .setAction("com.elletor.videoeditor.screenrecorder.TAB_SETTINGS")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startActivity(new Intent(this, MainActivity.class)
                            .setAction("com.elletor.videoeditor.screenrecorder.TAB_SETTINGS")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
        }
        // This resets the value, so a later snap that is not caused by a click does not repeat the
        // last action.
        clickedId = View.NO_ID;
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onRecordingEventBus(TimeRange range) {
        if (range == null) {
            return;
        }
        try {
            // A range of 0 and 0 means recording has stopped. Any other range is treated as an
            // active recording and drives the timer text.
            if (range.getStart() == 0 && range.getEnd() == 0) {
                isRecording = false;
                if (floatingButton.getVisibility() != View.VISIBLE) {
                    floatingButton.setVisibility(View.VISIBLE);
                }
                if (estimateText.getVisibility() != View.GONE) {
                    estimateText.setVisibility(View.GONE);
                    estimateText.setText("00:00");
                }
                if (!isMenuOpen && !isAnimating) {
                    if (controllerView.getVisibility() != View.GONE) {
                        controllerView.setVisibility(View.GONE);
                    }
                    if (actionView.getVisibility() != View.VISIBLE) {
                        actionView.setVisibility(View.VISIBLE);
                    }
                }
                // This re-lays out the menu window after its contents switch from controller to
                // actions.
                windowManager.updateViewLayout(menuView, menuParams);
            } else {
                isRecording = true;
                long time = System.currentTimeMillis();
                // Elapsed time is now minus start, plus end. For example, a start 10000 ms ago
                // with end 5000 shows 15000 ms.
                long estimate = time - range.getStart();
                estimate += range.getEnd();
                estimateText.setText(TimeFormatter.format(estimate));
                if (floatingButton.getVisibility() != View.GONE) {
                    floatingButton.setVisibility(View.GONE);
                }
                if (estimateText.getVisibility() != View.VISIBLE) {
                    estimateText.setVisibility(View.VISIBLE);
                }
                if (!isMenuOpen && !isAnimating) {
                    if (controllerView.getVisibility() != View.VISIBLE) {
                        controllerView.setVisibility(View.VISIBLE);
                    }
                    if (actionView.getVisibility() != View.GONE) {
                        actionView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void shutdown() {
        isShowing = false;
        try {
            stopForeground(true);
            stopSelf();
        } catch (Throwable ignored) {
        }
    }

    private Point getInitialPosition() {
        Point point = new Point(margin, displayMetrics.heightPixels / 2 + iconSize);
        int[] position = RecordPrefs.getRecordLocation(this);
        int maxX = displayMetrics.widthPixels - mainParams.width - margin;
        int maxY = displayMetrics.heightPixels - mainParams.height - margin;

        // Only a saved x of exactly 0 or exactly maxX survives this check. Anything else,
        // including a value between the edges, falls back to margin, so the bubble always starts
        // against a side.
        if (position[0] < 0 || position[0] > maxX || (position[0] > 0 && position[0] < maxX)) {
            position[0] = margin;
        }
        if (position[1] < topInset || position[1] > maxY) {
            position[1] = displayMetrics.heightPixels / 2 + iconSize;
        }
        point.x = position[0];
        point.y = position[1];
        return point;
    }

    private void createViews() {
        if (inflater == null || windowManager == null) {
            return;
        }
        try {
            mainView = inflater.inflate(R.layout.floating_main_view, null);
            estimateText = mainView.findViewById(R.id.text_estimate);
            floatingButton = mainView.findViewById(R.id.btn_floating);

            mainParams = createLayoutParams();
            // The size must be set before getInitialPosition, which uses it for the right and
            // bottom limits.
            mainParams.width = mainParams.height = iconSize;
            Point point = getInitialPosition();
            mainParams.x = point.x;
            mainParams.y = point.y;
            mainParams.windowAnimations = android.R.style.Animation_Dialog;

            WindowManager.LayoutParams params = createLayoutParams();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            overlay = new View(this);
            overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.setBackgroundColor(0x50000000);
            overlay.setOnClickListener(overlayClickListener);
            overlay.setVisibility(View.GONE);

            menuParams = createLayoutParams();
            menuParams.x = mainParams.x;
            menuParams.y = mainParams.y - (menuHeight - mainParams.height) / 2;
            menuView = inflater.inflate(R.layout.floating_menu_view, null);
            controllerView = menuView.findViewById(R.id.controller_view);
            actionView = menuView.findViewById(R.id.action_view);
            actionInternalView = menuView.findViewById(R.id.action_internal_view);
            actionView.setVisibility(isRecording ? View.GONE : View.VISIBLE);
            controllerView.setVisibility(isRecording ? View.VISIBLE : View.GONE);
            menuView.setAlpha(0f);
            menuView.setScaleX(0f);
            menuView.setScaleY(0f);
            menuView.setVisibility(View.GONE);

            secondaryActionView = menuView.findViewById(R.id.action_internal_view2);
            stopButton = menuView.findViewById(R.id.btn_stop);
            pauseButton = menuView.findViewById(R.id.btn_pause);
            resumeButton = menuView.findViewById(R.id.btn_resume);

            recordButton = menuView.findViewById(R.id.btn_record);
            View tools = menuView.findViewById(R.id.btn_tools);
            tools2Button = menuView.findViewById(R.id.btn_tools2);
            View home = menuView.findViewById(R.id.btn_home);

            settingButton = menuView.findViewById(R.id.btn_setting);

            stopButton.setOnClickListener(this);
            pauseButton.setOnClickListener(this);
            resumeButton.setOnClickListener(this);
            recordButton.setOnClickListener(this);
            tools.setOnClickListener(this);
            tools2Button.setOnClickListener(this);
            home.setOnClickListener(this);
            settingButton.setOnClickListener(this);

            trashParams = createLayoutParams();
            trashParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            trashParams.height = trashHeight;
            trashParams.x = 0;
            trashParams.y = displayMetrics.heightPixels - trashHeight;

            trashView = inflater.inflate(R.layout.floating_trash_view, null);
            closeImage = trashView.findViewById(R.id.img_close);
            closeImage.setTranslationX((displayMetrics.widthPixels - closeSize) / 2f);
            // The close icon starts centred horizontally but pushed below the trash area, so it is
            // hidden until a drag.
            closeImage.setTranslationY(trashHeight);
            trashView.setVisibility(View.GONE);

            // Add order sets stacking: dim overlay lowest, then menu, bubble, and trash on top.
            windowManager.addView(overlay, params);
            windowManager.addView(menuView, menuParams);
            windowManager.addView(mainView, mainParams);
            windowManager.addView(trashView, trashParams);

            // The first dim-and-snap happens 3 s after the bubble appears.
            mainView.postDelayed(snapToEdgeRunnable, 3000);
            isShowing = true;
            updateGravity();
            updateMenuPosition(false);
            attachTouch(mainView, gestureListener);
        } catch (Throwable ignored) {
            // Any failure while building the windows stops the service instead of leaving partial
            // windows.
            shutdown();
        }
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Overlay windows must use TYPE_APPLICATION_OVERLAY from API 26; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Because the window is not focusable, keys and input focus stay with the app underneath.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-left gravity makes x and y plain pixel offsets from the screen's top-left corner.
        params.gravity = Gravity.START | Gravity.TOP;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return params;
    }

    private void hideBubbleBriefly() {
        if (mainView != null) {
            // The bubble is hidden for 1350 ms, then fades back to the alpha it had, such as 0.3
            // when dimmed.
            mainView.setVisibility(View.GONE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    float alpha = mainView.getAlpha();
                    mainView.setAlpha(0f);
                    mainView.setVisibility(View.VISIBLE);
                    mainView.animate().alpha(alpha).setDuration(FADE_DURATION).start();
                }
            }, 1350L);
        }
    }

    private void resetState() {
        try {
            // This cancels any scheduled close and resets the menu to closed and invisible before
            // snapping the bubble again.
            handler.removeCallbacks(slideOutRunnable);
            isMenuOpen = false;
            isAnimating = false;
            menuView.setAlpha(0f);
            menuView.setScaleX(0f);
            menuView.setScaleY(0f);
            overlay.setVisibility(View.GONE);
            snapToEdgeRunnable.run();
        } catch (Throwable ignored) {
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        try {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
            resumeButton.setVisibility(!isPlaying ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {
        }
    }

    private void updateGravity() {
        try {
            boolean isLeft = mainParams.x <= margin;
            actionView.setGravity(isLeft ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.END | Gravity.CENTER_VERTICAL);
            ((LinearLayout.LayoutParams) recordButton.getLayoutParams()).gravity = isLeft ? Gravity.START : Gravity.END;
            ((LinearLayout.LayoutParams) actionInternalView.getLayoutParams()).gravity = isLeft ? Gravity.END : Gravity.START;
            ((LinearLayout.LayoutParams) settingButton.getLayoutParams()).gravity = isLeft ? Gravity.START : Gravity.END;

            controllerView.setGravity(isLeft ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.END | Gravity.CENTER_VERTICAL);
            ((LinearLayout.LayoutParams) stopButton.getLayoutParams()).gravity = isLeft ? Gravity.START : Gravity.END;
            ((LinearLayout.LayoutParams) secondaryActionView.getLayoutParams()).gravity = isLeft ? Gravity.END : Gravity.START;
            ((LinearLayout.LayoutParams) tools2Button.getLayoutParams()).gravity = isLeft ? Gravity.START : Gravity.END;
        } catch (Throwable ignored) {
        }
    }

    private void updateMenuPosition(boolean updateWindow) {
        try {
            int oldY = mainParams.y;
            // The menu opens on the same side as the bubble. A right-side bubble places the menu's
            // right edge at the screen edge minus margin.
            menuParams.x = (mainParams.x) <= margin ? margin : displayMetrics.widthPixels - menuWidth - margin;
            // The menu is centred vertically on the bubble. At 3x density, menuHeight is 546 and
            // the icon is 144, so the menu sits 201 px above the bubble's y.
            menuParams.y = mainParams.y - (menuHeight - mainParams.height) / 2;
            if (menuParams.y < topInset) {
                menuParams.y = topInset;
                // The bubble is moved to half the menu height, which puts the menu top at 273 -
                // 201 = 72, exactly topInset at 3x density.
                mainParams.y = menuHeight / 2;
                menuParams.y = mainParams.y - (menuHeight - mainParams.height) / 2;
                if (updateWindow) {
                    windowManager.updateViewLayout(mainView, mainParams);
                } else {
                    // Without a window update, the bubble keeps its old y, but the menu stays in
                    // the corrected position.
                    mainParams.y = oldY;
                }
            } else {
                if (mainParams.y + (menuHeight + mainParams.height) / 2 >= displayMetrics.heightPixels) {
                    // Near the bottom, the bubble is lifted to screen height minus two thirds of
                    // the menu height, so the whole menu fits on screen.
                    mainParams.y = displayMetrics.heightPixels - (int) (menuHeight / 1.5f);
                    menuParams.y = mainParams.y - (menuHeight - mainParams.height) / 2;
                    if (updateWindow) {
                        windowManager.updateViewLayout(mainView, mainParams);
                    } else {
                        mainParams.y = oldY;
                    }
                }
            }
            windowManager.updateViewLayout(menuView, menuParams);
        } catch (Throwable ignored) {
        }
    }

    private final GestureAdapter gestureListener = new GestureAdapter() {
        int dx, dy;
        int downX, downY;

        @Override
        public boolean onDown(MotionEvent e) {
            try {
                isTouching = true;
                downX = mainParams.x;
                downY = mainParams.y;
                // A touch on the bubble while the menu is open closes the menu. Otherwise any
                // pending snap is cancelled and the bubble returns to full size and position.
                if (isMenuOpen && !isAnimating) {
                    overlayClickListener.onClick(null);
                } else {
                    mainView.removeCallbacks(snapToEdgeRunnable);
                    mainView.animate().alpha(1f).scaleX(1f).scaleY(1f).translationX(0).setDuration(100).start();
                    // Returning true here ensures the detector keeps delivering scroll and tap
                    // events for this gesture.
                    return true;
                }
            } catch (Throwable ignored) {
            }
            return super.onDown(e);
        }

        @Override
        public boolean onUp(MotionEvent event) {
            isTouching = false;
            try {
                // Releasing over the enlarged trash icon closes the service. Releasing anywhere
                // else snaps the bubble to the nearer side.
                if (isTrashLarge() && isOverTrash(mainParams.x, mainParams.y)) {
                    dismissTrash();
                } else {
                    if (!isAnimating) {
                        // The side is chosen by the bubble centre. On a 1080 px screen, a 144 px
                        // bubble at x 500 has centre 572, which is at least 540, so it goes right.
                        int toX = mainParams.x + mainParams.width / 2 >= displayMetrics.widthPixels / 2
                                ? displayMetrics.widthPixels - mainParams.width - margin : margin;
                        int toY = mainParams.y;
                        if (mainParams.y < topInset) {
                            toY = topInset;
                        } else if (toY >= displayMetrics.heightPixels) {
                            toY = displayMetrics.heightPixels - mainParams.height - margin;
                        }
                        animateTo(mainParams.x, toX, mainParams.y, toY);
                        hideTrash();
                    }
                }
            } catch (Throwable ignored) {
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!isMenuOpen && !isAnimating) {
                try {
                    if (isRecording) {
                        updatePlayButtons(MediaRecorderService.isActive());
                    }
                    updateMenuPosition(true);
                    // The menu starts half a bubble width toward the edge, so it appears to grow
                    // out of the bubble.
                    float tx = mainParams.x <= margin ? -mainParams.width : mainParams.width;
                    showActions(tx / 2f);
                    isMenuOpen = true;
                } catch (Throwable ignored) {
                }
                return true;
            }

            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isMenuOpen && !isAnimating) {
                try {
                    // Offsets are measured from the raw positions at touch-down and added to the
                    // window position saved in onDown. This stays stable even though the window
                    // moves under the finger.
                    dx = (int) (e2.getRawX() - e1.getRawX());
                    dy = (int) (e2.getRawY() - e1.getRawY());

                    // Both axes are clamped to [margin, screen - size - margin]. The y clamp uses
                    // margin, not topInset, which is applied on release.
                    mainParams.x = Math.max(Math.min(displayMetrics.widthPixels - mainParams.width - margin, dx + downX), margin);
                    mainParams.y = Math.max(Math.min(displayMetrics.heightPixels - mainParams.height - margin, dy + downY), margin);
                    windowManager.updateViewLayout(mainView, mainParams);
                } catch (Throwable ignored) {
                }
                updateTrashPosition(e2.getRawX(), e2.getRawY());
                return true;
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        private void showActions(float tx) {
            menuView.setAlpha(0f);
            menuView.setScaleX(0f);
            menuView.setScaleY(0f);
            menuView.setTranslationX(tx);
            overlay.setVisibility(View.VISIBLE);
            menuView.setVisibility(View.VISIBLE);
            menuView.animate().alpha(1f).scaleX(1f).scaleY(1f).translationX(0).setDuration(SLIDE_DURATION).start();
        }

        private void hideTrash() {
            try {
                closeImage.animate().translationY(trashHeight).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            trashView.setVisibility(View.GONE);
                            trashView.setAlpha(1f);
                        } catch (Throwable ignored) {
                        }
                    }
                }).start();
            } catch (Throwable ignored) {
            }
        }

        // Drags the bubble down with the trash icon, then announces the close and stops the service
        private void dismissTrash() {
            try {
                // Distance the trash icon still has to travel to fully hide, and where the bubble
                // starts. Both are read once, before the animation moves the icon.
                final float trashDiff = trashHeight - closeImage.getTranslationY();
                final int startY = mainParams.y;
                closeImage.animate().translationY(trashHeight).setDuration(FADE_DURATION).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        try {
                            isAnimating = true;
                            Float value = (Float) animation.getAnimatedValue();
                            if (value != null) {
                                // The animated value here is the 0 to 1 fraction, so the bubble
                                // moves down with the icon while its alpha fades from 1 to 0.
                                mainParams.y = startY + (int) (value * trashDiff);
                                mainView.setAlpha(1 - value);
                                windowManager.updateViewLayout(mainView, mainParams);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            isAnimating = false;
                            trashView.setVisibility(View.GONE);
                            trashView.setAlpha(1f);
                            // The close event is posted before shutdown so subscribers hear it
                            // while the service is still alive.
                            EventBusUtils.post(new EncodeOptions(3));
                            shutdown();
                        } catch (Throwable ignored) {
                        }
                    }
                }).start();
            } catch (Throwable ignored) {
            }
        }

        private float computeOffsetX(float x) {
            float diff;
            float center = displayMetrics.widthPixels / 2f;
            float extra = center - iconSize / 2f;
            float max = closeSize * 0.7f;
            // temp is the percent distance from the centre. With centre 540, x 0 gives 100 and x
            // 270 gives 50. Between extra (468 with a 144 px icon) and the centre, the else branch
            // gets a small negative percent.
            if (x < extra) {
                float temp = (1 - x / center) * 100f;
                diff = ParseUtils.percentToValue(temp, 0, -max);
            } else {
                float temp = (x / center - 1) * 100f;
                diff = ParseUtils.percentToValue(temp, 0, max);
            }
            return diff;
        }

        private float computeOffsetY(float y) {
            float diff;
            float center = displayMetrics.heightPixels / 2f;
            float extra = center - iconSize / 2f;
            float max = closeSize * 0.7f;
            // The signs are reversed from the horizontal case. A finger near the top pushes the
            // icon down, and near the bottom pushes it up.
            if (y < extra) {
                float temp = (1 - y / center) * 100f;
                diff = ParseUtils.percentToValue(temp, 0, max);
            } else {
                float temp = (y / center - 1) * 100f;
                diff = ParseUtils.percentToValue(temp, 0, -max);
            }
            return diff;
        }

        private boolean isOverTrash(float x, float y) {
            int[] location = new int[2];
            closeImage.getLocationOnScreen(location);
            float extra = closeSize * 0.5f;
            // The hit box is the icon grown by half its size on every side. The bubble counts as
            // over it if any of its four corners, using iconSize, falls inside.
            RectF rectF = new RectF(location[0] - extra, location[1] - extra,
                    location[0] + closeSize + extra, location[1] + closeSize + extra);
            return rectF.contains(x, y)
                    || rectF.contains(iconSize + x, iconSize + y)
                    || rectF.contains(x, iconSize + y)
                    || rectF.contains(x + iconSize, y);
        }

        private boolean isTrashLarge() {
            try {
                ViewGroup.LayoutParams params = closeImage.getLayoutParams();
                // The enlarged state is recorded only in the icon's layout size being larger than
                // closeSize on both axes.
                return params != null && params.width > closeSize && params.height > closeSize;
            } catch (Throwable ignored) {
            }
            return false;
        }

        private void updateTrashPosition(float x, float y) {
            try {
                // On the first drag event, the trash slides in with an animation. Later events
                // place the icon directly so it tracks the finger.
                if (trashView.getVisibility() != View.VISIBLE) {
                    trashView.setVisibility(View.VISIBLE);
                    float translationX = (displayMetrics.widthPixels - closeSize) / 2f + computeOffsetX(x);
                    float translationY = trashHeight / 3f + computeOffsetY(y);
                    closeImage.animate().translationX(translationX).translationY(translationY).setDuration(SLIDE_DURATION).start();
                } else {
                    float translationX = (displayMetrics.widthPixels - closeSize) / 2f + computeOffsetX(x);
                    float translationY = trashHeight / 3f + computeOffsetY(y);
                    closeImage.setTranslationX(translationX);
                    closeImage.setTranslationY(translationY);
                    if (isOverTrash(mainParams.x, mainParams.y)) {
                        boolean isLarge = isTrashLarge();
                        // The icon is enlarged. 150 px times 1.25 is 187.5, which rounds to
                        // 188.
                        int scaledWidth = Math.round(closeSize * ENLARGE_FACTOR);
                        int scaledHeight = Math.round(closeSize * ENLARGE_FACTOR);

                        int[] location = new int[2];
                        closeImage.getLocationOnScreen(location);
                        // This offset centres the bubble on the enlarged icon. For example, (188 -
                        // 144) / 2 gives 22 px.
                        int diffX = Math.round((scaledWidth - mainParams.width) / 2f);
                        int diffY = Math.round((scaledHeight - mainParams.height) / 2f);

                        // Once enlarged, the bubble follows the icon directly on each move. The
                        // first entry grows the icon and animates the bubble into place instead.
                        if (isLarge) {
                            mainParams.x = location[0] + diffX;
                            mainParams.y = location[1] + diffY;
                            windowManager.updateViewLayout(mainView, mainParams);
                        } else {
                            animateTrashSize(closeSize, scaledWidth, closeSize, scaledHeight);
                            animateWindowTo(mainParams.x, location[0] + diffX, mainParams.y, location[1] + diffY);
                        }
                    } else {
                        // Leaving the hit box shrinks the icon back at once, which also turns off
                        // the drop-to-close rule in onUp.
                        if (isTrashLarge()) {
                            ViewGroup.LayoutParams params = closeImage.getLayoutParams();
                            params.width = closeSize;
                            params.height = closeSize;
                            closeImage.requestLayout();
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        private void animateTrashSize(int oldWidth, int newWidth, int oldHeight, int newHeight) {
            // "x" and "y" are only keys for the animated width and height, not View properties.
            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt("x", oldWidth, newWidth),
                    PropertyValuesHolder.ofInt("y", oldHeight, newHeight));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        Integer wValue = (Integer) animation.getAnimatedValue("x");
                        Integer hValue = (Integer) animation.getAnimatedValue("y");
                        if (wValue != null && hValue != null) {
                            ViewGroup.LayoutParams params = closeImage.getLayoutParams();
                            params.width = wValue;
                            params.height = hValue;
                            closeImage.requestLayout();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            animator.setDuration(SLIDE_DURATION);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The buzz marks the icon reaching full size.
                    mainView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            });
            animator.start();
        }

        private void animateWindowTo(int oldX, int newX, int oldY, int newY) {
            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt("x", oldX, newX),
                    PropertyValuesHolder.ofInt("y", oldY, newY));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        isAnimating = true;
                        Integer x = (Integer) animation.getAnimatedValue("x");
                        Integer y = (Integer) animation.getAnimatedValue("y");
                        if (x != null && y != null) {
                            mainParams.x = x;
                            mainParams.y = y;
                            windowManager.updateViewLayout(mainView, mainParams);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // This handles a release that happened while the bubble was still moving onto
                    // the trash. It dismisses only if the icon is large and the bubble is still
                    // over it.
                    if (!isTouching && isTrashLarge() && isOverTrash(mainParams.x, mainParams.y)) {
                        dismissTrash();
                    } else {
                        isAnimating = false;
                    }
                }
            });
            animator.setDuration(FADE_DURATION);
            animator.start();
        }
    };

    public void animateTo(int oldX, int newX, int oldY, int newY) {
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt("x", oldX, newX),
                PropertyValuesHolder.ofInt("y", oldY, newY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    isAnimating = true;
                    Integer x = (Integer) animation.getAnimatedValue("x");
                    Integer y = (Integer) animation.getAnimatedValue("y");
                    if (x != null && y != null) {
                        mainParams.x = x;
                        mainParams.y = y;
                        windowManager.updateViewLayout(mainView, mainParams);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                updateGravity();
                updateMenuPosition(false);
                try {
                    // While the menu is open, the automatic close is rescheduled to run 4 s after
                    // the move. Otherwise the bubble dims right away, unless it is being touched.
                    if (isMenuOpen) {
                        handler.removeCallbacks(slideOutRunnable);
                        handler.postDelayed(slideOutRunnable, COLLAPSE_DELAY);
                    } else if (!isTouching) {
                        snapToEdgeRunnable.run();
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        animator.setDuration(SLIDE_DURATION);
        animator.start();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouch(View view, final GestureAdapter gestureListener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            GestureDetector detector;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector is created lazily, on the first touch event.
                if (detector == null) {
                    detector = new GestureDetector(FloatingRecorderService.this, gestureListener);
                }
                boolean result = detector.onTouchEvent(event);
                // GestureDetector reports no release after a drag, so ACTION_UP is also sent to
                // onUp, and its result replaces the detector's.
                if (gestureListener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    return gestureListener.onUp(event);
                }
                return result;
            }
        });
    }
}
