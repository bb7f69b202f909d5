/*
 * Runs a wrapped Runnable only while an optional activity is alive. With no activity it simply
 * runs, and a null runnable does nothing.
 */
package androidx.appcompat.app;

import android.app.Activity;

import unnamed.NetworkUtils;

@Deprecated
class AppRunnable implements Runnable {

    private final Activity activity;
    private final Runnable runnable;

    public AppRunnable(Runnable runnable) {
        this(null, runnable);
    }

    public AppRunnable(Activity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (runnable != null) {
            // Aliveness is checked at run time, so a task posted earlier is dropped if the
            // activity has died since.
            if (activity != null && !NetworkUtils.isActivityAlive(activity)) {
                return;
            }
            runnable.run();
        }
    }
}
