package unnamed;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class OverlayPermission {
    /**
     * Check if API permits to draw overlay (windows) on screen regardless the
     * platform's version
     *
     * @param context
     *            application context (or activity)
     * @return true if overlay drawing is permitted
     */
    public static boolean canDrawOverlays(final Context context) {
        // return true for older API versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        // return with the API method on supported Android versions
        if (Settings.canDrawOverlays(context))
            return true;

        // Fall back to an app-ops check of the system alert window operation
        if (checkOverlayOp(context))
            return true;

        // Last resort: try to actually add an overlay window
        return canDrawByWindow(context);
    }

    /**
     * True only when the app-ops mode of the overlay operation is MODE_ALLOWED. Exceptions and a
     * missing AppOpsManager count as not allowed.
     */
    private static boolean checkOverlayOp(Context context) {
        final String OP_SYSTEM_ALERT_WINDOW = "android:system_alert_window";
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED is not MODE_ALLOWED, so if no check below succeeds the method returns false.
        int result = AppOpsManager.MODE_ERRORED;
        if (manager != null) {
            final String pkg = context.getPackageName();
            try {
                // The string-op check uses unsafeCheckOpNoThrow from API 29 and checkOpNoThrow
                // from API 19. Below 19 no check runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    result = manager.unsafeCheckOpNoThrow(OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), pkg);

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    result = manager.checkOpNoThrow(OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), pkg);
                }
            } catch (Throwable e) {
                result = AppOpsManager.MODE_ERRORED;
            }
            // When the string check did not allow, this retries through reflection with the
            // integer op code. A failure here leaves the previous result.
            if (result != AppOpsManager.MODE_ALLOWED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    final Method method = AppOpsManager.class.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
                    method.setAccessible(true);
                    final int OP_CODE_SYSTEM_ALERT_WINDOW = 24;
                    result = (int) method.invoke(manager, OP_CODE_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), pkg);
                } catch (Throwable e) {
                }
            }
        }
        return (result == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Verifies whether it is possible to draw overlay views by adding and
     * removing an overlay window.
     *
     * @param context
     * @return false if adding the window fails or it's not
     *         possible to get the window manager from the context
     */
    private static boolean canDrawByWindow(Context context) {
        // Adds a probe view as an overlay window and removes it at once. Any exception, including
        // a refused add, yields false.
        try {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (manager == null)
                return false;
            final View view = new View(context);
            WindowManager.LayoutParams params;
            // From API 26 overlay windows use TYPE_APPLICATION_OVERLAY; older versions use
            // TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            }
            view.setLayoutParams(params);
            manager.addView(view, params);
            manager.removeView(view);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Opens the UI to let the user grant your app the
     * android.permission.SYSTEM_ALERT_WINDOW permission.
     *  @param activity       the activity to be notified about permission aquiring
     * @param requestCode a code that might be sent to the activity's onActivityResult method
     * @return false if the permission has already been granted (i.e. no UI shown), true otherwise
     */
    public static boolean requestOverlayPermission(final Activity activity, final int requestCode) {
        if (canDrawOverlays(activity)) {
            return false;
        }
        // Reaching here already implies API M or later, since canDrawOverlays returns true below
        // it. The check still guards the settings action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final Intent targetIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(targetIntent, requestCode);
            } catch (Throwable e) {
            }
        }
        // True even when starting the settings screen threw. So true means the permission was
        // missing, not that any UI appeared.
        return true;
    }
}
