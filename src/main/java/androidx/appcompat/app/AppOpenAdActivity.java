/*
 * On each resume, decides whether to load or show an app-open ad through an AdCache shared by all
 * instances. onPause records when the user left. The start overrides mark that this activity
 * itself opened another screen. The finish, result and permission overrides set a process-wide
 * suppression flag, and the next resume consumes it. checkAppOpenOnResume loads an ad when none is
 * cached and enough time has passed since a pause not caused by opening another screen, or else
 * shows the cached ad. It then resets the per-pause state.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AdCache;
import unnamed.AdCallback;
import unnamed.AdNetwork;
import unnamed.AdStatistics;
import unnamed.AdConfig;
import unnamed.ThreadUtils;

public abstract class AppOpenAdActivity extends CleverAdActivity {

    /**
     * Static, so an ad loaded while one activity was resumed can be shown by another.
     */
    private static final AdCache appOpenManager = AdCache.getInstance();
    /**
     * Static, so finishing one activity suppresses the app-open check in whichever activity
     * resumes next.
     */
    private static final AtomicBoolean appOpenSuppressed = new AtomicBoolean();

    /**
     * 0 means there is no timed pause. It also stays 0 when the pause followed opening another
     * screen.
     */
    private long pausedAt;
    private boolean wasPaused;
    private boolean openedOtherScreen;
    /**
     * Set when a load starts and cleared when the cache reports a close or already holds a loaded
     * ad, so a second resume does not start another load.
     */
    private boolean loadingAppOpen;
    private boolean skipNextResume;

    /**
     * Subclasses return false to skip both loading and showing. The per-pause flags are still
     * reset.
     */
    protected boolean shouldCheckAppOpen() {
        return true;
    }

    private final AdCallback adListener = new AdCallback() {

        public void onAdClosed(AdNetwork adNetwork) {
            loadingAppOpen = false;
        }

        public void onAdFailed(AdNetwork adNetwork, String error) {
            onAppOpenFailed(adNetwork, error);
        }

        public void onAdDismissed(AdNetwork adNetwork) {
            onAppOpenDismissed(adNetwork);
        }
    };

    private boolean isSuppressed() {
        return appOpenSuppressed.get();
    }

    private void loadAppOpenAd() {
        appOpenManager.load(this, adListener);
    }

    private void showAppOpenFromCache() {
        appOpenManager.show(this);
    }

    /**
     * A pending suppression is consumed first and nothing else runs. If the manager reports
     * nothing loaded, load is called after at least appOpenInterval since the pause. For example,
     * paused at 10_000 with an interval of 30_000 needs a clock of 40_000 or later. A loaded ad is
     * shown from the cache.
     */
    private void checkAppOpenOnResume() {
        if (shouldCheckAppOpen()) {
            if (isSuppressed()) {
                setSuppressed(false);
            } else if (!appOpenManager.isLoaded()) {
                long interval = AdConfig.appOpenInterval;
                // pausedAt must be set, so a pause that came after opening another screen never
                // counts.
                boolean timeHasPassed = (pausedAt > 0)
                        && ((System.currentTimeMillis() - this.pausedAt) >= interval);

                if (timeHasPassed
                        && !loadingAppOpen
                        && wasPaused
                        && !openedOtherScreen) {

                    loadingAppOpen = true;

                    // Runs directly when already on the main thread, and is posted through
                    // runOnMain otherwise.
                    Runnable runnable = this::loadAppOpenAd;

                    if (ThreadUtils.isMainThread()) {
                        runnable.run();
                    } else {
                        this.runOnMain(runnable);
                    }
                }
            } else {
                loadingAppOpen = false;
                // A cached ad is shown only when AdConfig.showCachedAppOpen allows it; otherwise
                // it stays cached.
                if (AdConfig.showCachedAppOpen) {
                    Runnable showTask = this::showAppOpenFromCache;

                    if (ThreadUtils.isMainThread()) {
                        showTask.run();
                    } else {
                        this.runOnMain(showTask);
                    }
                }
            }
        }

        // Reset on every resume, whichever branch ran, so each pause is judged on its own.
        wasPaused = false;
        openedOtherScreen = false;
        skipNextResume = false;
        pausedAt = 0;
    }

    private void setSuppressed(boolean suppressed) {
        appOpenSuppressed.set(suppressed);
    }

    /**
     * Activity starts until the next resume will not be counted as leaving for another screen.
     */
    public void markSkipNextResume() {
        this.skipNextResume = true;
    }

    @Override
    public void finish() {
        // Each finishing variant sets the suppression flag, so the activity that resumes next does
        // not treat this return as an app open.
        setSuppressed(true);
        super.finish();
    }

    @Override
    public void finishActivity(int requestCode) {
        setSuppressed(true);
        super.finishActivity(requestCode);
    }

    @Deprecated
    @Override
    public void finishActivityFromChild(Activity child, int requestCode) {
        setSuppressed(true);
        super.finishActivityFromChild(child, requestCode);
    }

    @Override
    public void finishAffinity() {
        setSuppressed(true);
        super.finishAffinity();
    }

    @Override
    public void finishAfterTransition() {
        setSuppressed(true);
        super.finishAfterTransition();
    }

    @Override
    public void finishAndRemoveTask() {
        setSuppressed(true);
        super.finishAndRemoveTask();
    }

    @Deprecated
    @Override
    public void finishFromChild(Activity child) {
        setSuppressed(true);
        super.finishFromChild(child);
    }

    protected void onAppOpenFailed(AdNetwork adNetwork, String error) {
        if (shouldShowAds()) {
            // Logging is skipped whenever shouldShowAds returns false.
            AdStatistics.logAppOpenFailed(this, getClass(), error);
        }
    }

    protected void onAppOpenDismissed(AdNetwork adNetwork) {
        if (shouldShowAds()) {
            AdStatistics.logAppOpenDismissed(this, getClass());
        }
    }

    protected void setOpenedOtherScreen(boolean opened) {
        // skipNextResume makes a start count as no start, also where one start variant calls
        // another; the next resume clears it.
        if (skipNextResume) {
            this.openedOtherScreen = false;
        } else {
            this.openedOtherScreen = opened;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back with a result also suppresses the next check.
        setSuppressed(true);
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pausedAt and skipNextResume keep their field defaults of 0 and false here.
        wasPaused = false;
        openedOtherScreen = false;
        loadingAppOpen = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;

        // After opening another screen, pausedAt keeps its reset value of 0, so timeHasPassed
        // stays false on the way back.
        if (!openedOtherScreen) {
            pausedAt = System.currentTimeMillis();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returning from a permission request also suppresses the next check.
        setSuppressed(true);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onResume() {
        super.onResume();
        this.checkAppOpenOnResume();
    }

    @Override
    public void startActivities(Intent[] intents) {
        // Every start variant goes through setOpenedOtherScreen, so returning from a screen this
        // activity opened does not trigger an app-open load.
        setOpenedOtherScreen(true);
        super.startActivities(intents);
    }

    @Override
    public void startActivity(Intent intent) {
        setOpenedOtherScreen(true);
        super.startActivity(intent);
    }

    @Deprecated
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        setOpenedOtherScreen(true);
        super.startActivityForResult(intent, requestCode);
    }

    @Deprecated
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        setOpenedOtherScreen(true);
        super.startActivityFromChild(child, intent, requestCode, options);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        setOpenedOtherScreen(true);
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        setOpenedOtherScreen(true);
        return super.startActivityIfNeeded(intent, requestCode, options);
    }

    @Override
    public boolean startNextMatchingActivity(Intent intent, Bundle options) {
        setOpenedOtherScreen(true);
        return super.startNextMatchingActivity(intent, options);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        setOpenedOtherScreen(true);
        super.startActivities(intents, options);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        setOpenedOtherScreen(true);
        super.startActivity(intent, options);
    }

    @Deprecated
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        setOpenedOtherScreen(true);
        super.startActivityForResult(intent, requestCode, options);
    }
}
