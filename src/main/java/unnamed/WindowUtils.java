/*
 * Adjusts an Activity window's system bars. One routine draws content under transparent status and
 * navigation bars; the other either hides the navigation bar once or installs a listener that
 * keeps a sticky-immersive mode. Both fetch the window on each call and return early if it is
 * null, and neither keeps state between calls.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowUtils {

    public static void makeStatusBarTransparent(Activity activity) {
        // A nonzero flag lets the Lollipop branch fall through to the KitKat branch, so the
        // translucent-status flag is added back after the transparent colors are set.
        int flag = StringUtils.flag;
        try {
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Bar colors apply only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
                // translucent flags cleared; the layout flags let content extend behind both bars.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
                window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
                if (flag == 0) {
                    return;
                }
            }
            // API 19 and 20 have no bar color setters, so a translucent status bar is the only
            // effect applied there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void setImmersiveMode(Activity activity, boolean immersive) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            View decorView = window.getDecorView();
            // With hide-navigation alone, the system shows the bar again on the next touch.
            if (immersive) {
                if (decorView != null) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            } else {
                // No visibility is set now; the listener applies these flags plus IMMERSIVE_STICKY
                // each time a change leaves the fullscreen bit clear.
                final int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            int uiOptions = flag;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                            }
                            try {
                                // Any error is swallowed so the callback cannot throw back into
                                // the view system.
                                decorView.setSystemUiVisibility(uiOptions);
                            } catch(Throwable ignored) {
                            }
                        }
                    }
                });
            }
        }
    }

}
