/*
 * Shows a user-styled text label and a logo image as draggable overlay windows above other apps,
 * and keeps their positions in WatermarkPrefs. Callers start or stop the service with
 * setTextAndLogoShown, or bind through LocalBinder and call the public setters directly. Both
 * overlays use center gravity, so their x and y are offsets from the screen center, and every move
 * clamps them so the view stays on screen. The flags, views and layout params of both overlays are
 * shared state guarded by one lock.
 */
package com.elletor.videoeditor.screenrecorder.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appsupport.mediapicker.glide.GlideApp;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.widget.GestureAdapter;

import java.io.File;

import unnamed.DimensionUtils;
import unnamed.OverlayPermission;
import com.bumptech.glide.request.transition.Transition;
import unnamed.WatermarkPrefs;
import com.bumptech.glide.request.target.CustomViewTarget;

public class FloatingTextLogoService extends Service {
    /**
     * Returned from onBind so a bound client in the same process can reach this instance and call
     * its public methods.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Screen size in pixels, used as the bounds for clamping. It is refreshed on configuration
     * changes because width and height swap on rotation.
     */
    private DisplayMetrics displayMetrics;

    private WindowManager windowManager;
    /**
     * Guards the view, params and added flags of both overlays. Java monitors are reentrant, so
     * showText can reach updateTextPosition while already holding it.
     */
    private final Object lock = new Object();

    private boolean textAdded;
    private TextView textView;
    WindowManager.LayoutParams textLayoutParams;

    private boolean logoAdded;
    private ImageView logoView;
    WindowManager.LayoutParams logoLayoutParams;

    /**
     * Does nothing without overlay permission. stopService does not pass its intent to
     * onStartCommand, so on that path the overlays are removed by onDestroy.
     */
    public static void setTextAndLogoShown(final Context context, boolean shown) {
        if (OverlayPermission.canDrawOverlays(context)) {
            if (shown) {
                context.startService(new Intent(context, FloatingTextLogoService.class).setAction("SHOW_TEXT_AND_LOGO"));
            } else {
                context.stopService(new Intent(context, FloatingTextLogoService.class).setAction("CLOSE_TEXT_AND_LOGO"));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        displayMetrics = DimensionUtils.getDisplayMetrics(this);
        if (displayMetrics == null) {
            displayMetrics = getResources().getDisplayMetrics();
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not recreate the service with a null intent
        // after killing it, though a null intent is still ignored here.
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "SHOW_TEXT_AND_LOGO":
                        // Each overlay is shown only if its preference is enabled, so the SHOW
                        // action can add text only, logo only, both or neither.
                        if (WatermarkPrefs.isTextEnabled(this)) {
                            showText();
                        }
                        if (WatermarkPrefs.isLogoEnabled(this)) {
                            showLogo();
                        }
                        break;
                    case "CLOSE_TEXT_AND_LOGO":
                        hideText();
                        hideLogo();
                        break;
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        hideLogo();
        hideText();
        super.onDestroy();
    }

    /**
     * Re-reads the metrics so the clamp bounds match the new orientation. It saves that
     * orientation so showText can later tell whether a stored location came from a different
     * screen shape.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        displayMetrics = DimensionUtils.getDisplayMetrics(this);
        if (displayMetrics == null) {
            displayMetrics = getResources().getDisplayMetrics();
        }
        WatermarkPrefs.setOrientation(this, newConfig.orientation);

        updateTextPosition();
        updateLogoPosition();
    }

    /**
     * A second call while the text is already added returns at once, so there is never more than
     * one text window.
     */
    public void showText() {
        synchronized (lock) {
            if (textAdded) {
                return;
            }
            try {
                final int padding = DimensionUtils.dpToPx(this, 4.0F);
                textView = new TextView(this);
                textView.setPaddingRelative(padding, 0, padding, 0);
                // Runs before addView so the stored text, colors, size and font are set up front.
                // Its updateTextPosition call does nothing yet, because textLayoutParams is still
                // null.
                updateTextStyle();
                textLayoutParams = new WindowManager.LayoutParams();
                textLayoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath, while
                // touches on the label still reach the drag listener.
                textLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                textLayoutParams.gravity = Gravity.CENTER;
                textLayoutParams.format = PixelFormat.TRANSLUCENT;
                textLayoutParams.windowAnimations = android.R.style.Animation_Dialog;
                textLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                textLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                final Point textLocation = WatermarkPrefs.getTextLocation(this);
                textLayoutParams.x = textLocation.x;
                textLayoutParams.y = textLocation.y;
                windowManager.addView(textView, textLayoutParams);
                // Set only after addView succeeds. If addView throws, the catch below leaves the
                // flag false, so a later call retries.
                textAdded = true;
                setDragListener(textView, new DragListener(textView, textLayoutParams) {
                    @Override
                    public boolean onUp(MotionEvent e) {
                        // This reads the service's field, not the listener's copy. It is null if
                        // hideText ran before the finger lifted, and then nothing is saved.
                        if (textLayoutParams != null) {
                            WatermarkPrefs.setTextLocation(FloatingTextLogoService.this, new Point(textLayoutParams.x, textLayoutParams.y));
                        }
                        return super.onUp(e);
                    }
                });
                // The stored location was clamped against the saved orientation. When the device
                // is now in another orientation, it is clamped again against the current metrics.
                if (WatermarkPrefs.getOrientation(this, Configuration.ORIENTATION_PORTRAIT) != getResources().getConfiguration().orientation) {
                    updateTextPosition();
                }
            } catch (Throwable th) {
                // ignore
            }
        }
    }

    /**
     * Uses textView, not textAdded, to decide whether to clean up, so a view left over from a
     * failed add is still cleared and the state reset.
     */
    public void hideText() {
        synchronized (lock) {
            if (textView != null) {
                try {
                    windowManager.removeView(textView);
                } catch (Throwable th) {
                    // ignore
                }
                textLayoutParams = null;
                textView = null;
                textAdded = false;
            }
        }
    }

    /**
     * Any failure while styling is swallowed, so missing prefs or a bad font file leave the
     * defaults: app watermark string, transparent background, the 0xffff7f2a color and size 24.
     * The position is still re-clamped afterwards.
     */
    private void updateTextStyle() {
        if (textView != null) {
            try {
                textView.setText(WatermarkPrefs.getTextScreen(this, getString(R.string.app_watermark)));
                textView.setBackgroundColor(WatermarkPrefs.getTextBackground(this, Color.TRANSPARENT));
                textView.setTextColor(WatermarkPrefs.getTextColor(this, 0xffff7f2a));
                final int textSize = WatermarkPrefs.getTextSize(this, 24);
                // The int overload of setTextSize takes scaled pixels, so the stored size follows
                // the user's font scale.
                textView.setTextSize(textSize);
                final String textFontPath = WatermarkPrefs.getTextFontPath(this);
                if (textFontPath != null) {
                    final File textFontFile = new File(textFontPath);
                    // A stored font path whose file no longer exists is skipped, and the default
                    // typeface stays.
                    if (textFontFile.exists()) {
                        textView.setTypeface(Typeface.createFromFile(textFontFile));
                    }
                }
            } catch (Throwable th) {
                // ignore
            }
            updateTextPosition();
        }
    }

    /**
     * These setters only change the live view and never write preferences. Each one re-clamps
     * because the label's size may have changed.
     */
    public void updateTextColors() {
        synchronized (lock) {
            if (textView != null) {
                textView.setBackgroundColor(WatermarkPrefs.getTextBackground(this, Color.TRANSPARENT));
                textView.setTextColor(WatermarkPrefs.getTextColor(this, 0xffff7f2a));
                updateTextPosition();
            }
        }
    }

    public void setText(final CharSequence text) {
        synchronized (lock) {
            if (textView != null) {
                textView.setText(text);
                updateTextPosition();
            }
        }
    }

    public void setTextSize(final int size) {
        synchronized (lock) {
            if (textView != null) {
                textView.setTextSize(size);
                updateTextPosition();
            }
        }
    }

    public void setTypeface(final Typeface typeface) {
        synchronized (lock) {
            if (textView != null) {
                textView.setTypeface(typeface);
                updateTextPosition();
            }
        }
    }

    /**
     * The logo follows the same add-once rules as showText. The stored logo size is in dp, 40 by
     * default, and is converted to pixels as the max height and load size.
     */
    public void showLogo() {
        synchronized (lock) {
            if (logoAdded) {
                return;
            }
            try {
                final int logoSize = DimensionUtils.dpToPx(this, WatermarkPrefs.getLogoSize(this, 40));
                logoView = new ImageView(this);
                logoView.setMaxHeight(logoSize);
                logoLayoutParams = new WindowManager.LayoutParams();
                logoLayoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                logoLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                logoLayoutParams.gravity = Gravity.CENTER;
                logoLayoutParams.format = PixelFormat.TRANSPARENT;
                logoLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                logoLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                logoLayoutParams.windowAnimations = android.R.style.Animation_Dialog;
                Point logoLocation = WatermarkPrefs.getLogoLocation(this);
                logoLayoutParams.x = logoLocation.x;
                logoLayoutParams.y = logoLocation.y;
                // The bitmap is loaded only after the window exists. It arrives asynchronously in
                // LogoTarget, which sets it and re-clamps for the new size.
                windowManager.addView(logoView, logoLayoutParams);
                logoAdded = true;
                loadLogo(logoSize);
                setDragListener(logoView, new DragListener(logoView, logoLayoutParams) {
                    @Override
                    public boolean onUp(MotionEvent e) {
                        if (logoLayoutParams != null) {
                            WatermarkPrefs.setLogoLocation(FloatingTextLogoService.this, new Point(logoLayoutParams.x, logoLayoutParams.y));
                        }
                        return super.onUp(e);
                    }
                });
                if (WatermarkPrefs.getOrientation(this, Configuration.ORIENTATION_PORTRAIT) != getResources().getConfiguration().orientation) {
                    updateLogoPosition();
                }
            } catch (Throwable th) {
                // ignore
            }
        }
    }

    /**
     * Clearing logoLayoutParams makes the logo drag's onUp and updateLogoPosition do nothing once
     * the logo is gone.
     */
    public void hideLogo() {
        synchronized (lock) {
            if (logoView != null) {
                try {
                    windowManager.removeView(logoView);
                } catch (Throwable th) {
                    // ignore
                }
                logoLayoutParams = null;
                logoView = null;
                logoAdded = false;
            }
        }
    }

    /**
     * Re-reads the size preference and reloads the image at that bound, so the new size takes
     * effect without recreating the window.
     */
    public void updateLogoSize() {
        if (logoView != null) {
            final int logoSize = DimensionUtils.dpToPx(this, WatermarkPrefs.getLogoSize(this, 40));
            logoView.setMaxHeight(logoSize);
            loadLogo(logoSize);
        }
    }

    /**
     * Memory and disk caching are both off, so a logo replaced under the same path is decoded
     * fresh each time. override with one value bounds both sides to logoSize, and fitCenter keeps
     * the aspect ratio inside it.
     */
    private void loadLogo(final int logoSize) {
        final Object data;
        final String logoPath = WatermarkPrefs.getLogoPath(this);
        if (!TextUtils.isEmpty(logoPath) && new File(logoPath).exists()) {
            data = logoPath;
        } else {
            // Fall back to the launcher icon when no custom logo file is available
            data = R.mipmap.ic_launcher;
        }
        GlideApp.with(this).asDrawable().load(data).dontAnimate().skipMemoryCache(true).encodeQuality(100).format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE).override(logoSize).fitCenter().into(new LogoTarget(logoView));
    }

    /**
     * Same clamp as updateTextPosition. It also saves the clamped point, so a location that was
     * off screen after rotation is corrected in storage.
     */
    private void updateLogoPosition() {
        synchronized (lock) {
            if (logoLayoutParams != null && logoView != null) {
                try {
                    // With center gravity the view stays fully visible while |x| is at most half
                    // the spare width. For a 1080 px wide screen and a 200 px logo, maxX = 440, so
                    // x = 600 clamps to 440 and x = -500 to -440. If the view is wider than the
                    // screen, maxX goes negative and x always ends up at -maxX.
                    final int maxX = (displayMetrics.widthPixels - logoView.getMeasuredWidth()) / 2;
                    final int maxY = (displayMetrics.heightPixels - logoView.getMeasuredHeight()) / 2;
                    logoLayoutParams.x = Math.max(Math.min(maxX, logoLayoutParams.x), -maxX);
                    logoLayoutParams.y = Math.max(Math.min(maxY, logoLayoutParams.y), -maxY);
                    windowManager.updateViewLayout(logoView, logoLayoutParams);
                    WatermarkPrefs.setLogoLocation(this, new Point(logoLayoutParams.x, logoLayoutParams.y));
                } catch (Throwable th) {
                    // ignore
                }
            }
        }
    }

    private void updateTextPosition() {
        synchronized (lock) {
            if (textLayoutParams != null && textView != null) {
                try {
                    // Keep the centered overlay within the screen bounds
                    final int maxX = (displayMetrics.widthPixels - textView.getMeasuredWidth()) / 2;
                    final int maxY = (displayMetrics.heightPixels - textView.getMeasuredHeight()) / 2;
                    textLayoutParams.x = Math.max(Math.min(maxX, textLayoutParams.x), -maxX);
                    textLayoutParams.y = Math.max(Math.min(maxY, textLayoutParams.y), -maxY);
                    windowManager.updateViewLayout(textView, textLayoutParams);
                    WatermarkPrefs.setTextLocation(this, new Point(textLayoutParams.x, textLayoutParams.y));
                } catch (Throwable th) {
                    // ignore
                }
            }
        }
    }

    /**
     * GestureDetector reports no up event to its listener, so ACTION_UP is forwarded to onUp by
     * hand. That is where each overlay saves its final drag position. The detector is created on
     * the first touch and then reused.
     */
    private void setDragListener(final View view, final GestureAdapter listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            GestureDetector gestureDetector;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(FloatingTextLogoService.this, listener);
                }
                boolean result = gestureDetector.onTouchEvent(event);
                if (listener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    return listener.onUp(event);
                }
                return result;
            }
        });
    }

    /**
     * Moves one overlay window as the finger drags it. It keeps its own reference to the params it
     * moves, so it keeps working after the service field is cleared.
     */
    class DragListener extends GestureAdapter {
        private WindowManager.LayoutParams layoutParams;
        private View targetView;

        private int maxX;
        private int maxY;
        private int startX;
        private int startY;

        DragListener(final View view, final WindowManager.LayoutParams layoutParams) {
            this.targetView = view;
            this.layoutParams = layoutParams;
        }

        /**
         * Records the window's offset when the touch starts and works out clamp bounds from the
         * current screen and view size. Returning true lets the detector go on to deliver scroll
         * events.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            startX = layoutParams.x;
            startY = layoutParams.y;
            DisplayMetrics displayMetrics = DimensionUtils.getDisplayMetrics(FloatingTextLogoService.this);
            if (displayMetrics == null) {
                displayMetrics = getResources().getDisplayMetrics();
            }
            maxX = (displayMetrics.widthPixels - targetView.getMeasuredWidth()) / 2;
            maxY = (displayMetrics.heightPixels - targetView.getMeasuredHeight()) / 2;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                final int distX = (int) (e2.getRawX() - e1.getRawX());
                final int distY = (int) (e2.getRawY() - e1.getRawY());
                final int newX = distX + startX;
                final int newY = distY + startY;
                layoutParams.x = Math.max(Math.min(maxX, newX), -maxX);
                layoutParams.y = Math.max(Math.min(maxY, newY), -maxY);
                windowManager.updateViewLayout(targetView, layoutParams);
            } catch (Throwable th) {
                // ignore
            }
            return true;
        }
    }

    /**
     * Gives bound clients direct access to this instance for the public show, hide and style
     * methods.
     */
    public class LocalBinder extends Binder {
        public FloatingTextLogoService getService() {
            return FloatingTextLogoService.this;
        }
    }

    /**
     * Receives the Glide result for the logo view. Clearing and load failure leave the current
     * image as it is.
     */
    private class LogoTarget extends CustomViewTarget<ImageView, Drawable> {
        LogoTarget(ImageView view) {
            super(view);
        }

        @Override
        protected void onResourceCleared(Drawable placeholder) {

        }

        @Override
        public void onLoadFailed(Drawable placeholder) {

        }

        @Override
        public void onResourceReady(final Drawable resource, Transition<? super Drawable> transition) {
            try {
                logoView.setImageDrawable(resource);
                updateLogoPosition();
            } catch (Throwable th) {
                // ignore
            }
        }
    }
}
