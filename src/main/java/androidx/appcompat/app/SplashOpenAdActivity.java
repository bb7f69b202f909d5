/*
 * Splash screen that races two ads: a primary from the shared AdCache and a secondary app-open ad
 * from AppOpenAdLoader, each tracked by a flag its listener sets and clears. A ValueAnimator
 * serves as the wait timer: every frame checks whether an ad can be shown and cancels early, and
 * the animation's end posts showAdRunnable. That runnable shows the cached ad if it is ready, or
 * else chooses between an interstitial and onAdSkipped; close and error callbacks from it lead to
 * onAdSkipped, which subclasses implement. SharedPrefs flags remember the first open and the first
 * shown ad.
 */
package androidx.appcompat.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;

import unnamed.AdCache;
import unnamed.AdCallback;
import unnamed.AdConfig;
import unnamed.AdLoadListener;
import unnamed.AdNetwork;
import unnamed.AdStatistics;
import unnamed.AdTierChecker;
import unnamed.AdUnitValidator;
import unnamed.AppOpenAdLoader;
import unnamed.DeviceChecks;
import unnamed.NetworkUtils;
import unnamed.PreferenceFlags;
import unnamed.RemoteConfig;
import unnamed.SharedPrefs;

public abstract class SplashOpenAdActivity extends SplashAdActivity {

    /**
     * Set on the first isTimeoutExpired call; 0 means the timer has not started.
     */
    private long startTimeMillis;

    private boolean isPrimaryAdLoaded;
    private boolean isSecondaryAdLoaded;

    // primary ad
    private final AdCache adCache = AdCache.getInstance();

    /* ******************************************* */

    private final AdLoadListener primaryAdListener = new AdLoadListener() {
        @Override
        public void onAdLoaded(AdNetwork network, String unitId) {
            isPrimaryAdLoaded = true;
        }

        @Override
        public void onAdUnloaded(AdNetwork network) {
            isPrimaryAdLoaded = false;
        }
    };

    private final AdLoadListener secondaryAdListener = new AdLoadListener() {
        @Override
        public void onAdLoaded(AdNetwork network, String unitId) {
            isSecondaryAdLoaded = true;
        }

        @Override
        public void onAdUnloaded(AdNetwork network) {
            isSecondaryAdLoaded = false;
        }
    };

    private void loadAppOpenAd() {
        // An already loaded primary ad in the cache is reused; the secondary loader is always
        // rebuilt and its flag reset.
        if (!adCache.isLoaded()) {
            isPrimaryAdLoaded = false;
            adCache.load(this, primaryAdListener);
        }
        isSecondaryAdLoaded = false;
        splashAdLoader = new AppOpenAdLoader(this);
        splashAdLoader.load(this, getSplashAdUnit(), secondaryAdListener);
    }

    /**
     * Runs on every animation frame and cancels the timer as soon as one of these holds: primary
     * ready and canShowAd; both flags set; or, once isTimeToShowAd is true, primary flag set with
     * canShowAd, or secondary flag set with primary ready.
     */
    private void cancelAnimationIfReady(ValueAnimator va) {
        try {
            if (isPrimaryAdReady() && canShowAd()) {
                va.cancel();
                return;
            }
            if (areBothAdsLoaded()) {
                va.cancel();
                return;
            }
            if (isTimeToShowAd()) {
                if (isPrimaryAdLoaded && canShowAd()) {
                    va.cancel();
                    return;
                }
                if (isSecondaryAdLoaded && isPrimaryAdReady()) {
                    va.cancel();
                }
            }
        } catch (Throwable ignore) {
        }
    }

    private void markFirstAdShown() {
        if (PreferenceFlags.isEnabled(this)) {
            SharedPrefs.putString(this, "FIRST_AD_SHOWED", "true");
        }
    }

    /* ******************************************* */

    @Override
    public boolean canShowAd() {
        // A loaded secondary ad blocks this path whatever the parent's answer.
        if (isSecondaryAdLoaded) {
            return false;
        }
        return super.canShowAd();
    }

    @Override
    protected void startAdFlow() {
        runWhenReady(this::loadAppOpenAd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onAdFlowFinished() {
        AdUnitValidator.validate(this);
        goToNextScreen();
    }

    public boolean areBothAdsLoaded() {
        return isPrimaryAdLoaded && isSecondaryAdLoaded;
    }

    @Override
    protected void reportAdError(AdCallback adCallback, String reason) {
        try {
            if (adCallback != null) {
                adCallback.onAdError(AdNetwork.ADM, reason);
                adCallback.onAdClosed(AdNetwork.ADM);
            }
        } catch (Throwable ignore) {
        }
    }

    protected abstract void onAdSkipped();

    /**
     * timeout is in seconds and is measured from the first call; e.g. 40 gives true once more than
     * 40000 ms have passed since then.
     */
    protected boolean isTimeoutExpired(int timeout) {
        if (startTimeMillis == 0) {
            startTimeMillis = System.currentTimeMillis();
        }
        long currentTime = System.currentTimeMillis();
        return startTimeMillis <= 0 || (currentTime - startTimeMillis) > timeout * 1000L;
    }

    protected boolean wasFirstAdShown() {
        return SharedPrefs.getBoolean(this, "FIRST_AD_SHOWED", false);
    }

    protected boolean isFirstOpen() {
        // Reading consumes the flag: a true result is written back as false before returning.
        boolean isFirstOpen = SharedPrefs.getBoolean(this, "FIRST_OPEN_APP", true);
        if (isFirstOpen) {
            SharedPrefs.putString(this, "FIRST_OPEN_APP", "false");
            return true;
        }
        return false;
    }

    public boolean isPrimaryAdReady() {
        if (isPrimaryAdLoaded) {
            return true;
        }
        return adCache.isLoaded();
    }

    protected boolean isTimeToShowAd() {
        return isTimeoutExpired(40)
                || RemoteConfig.getInstance().isEnabled();
    }

    protected void scheduleAdTimeout() {
        // 240000 ms, four minutes, is the longest wait before showAdRunnable is posted.
        startTimerAnimator(240000L);
    }

    protected void recordAdResult(AdNetwork adNetwork, int showMode) {
        if (shouldRecordAdStats()) {
            // Records true for the cached-ad path (showMode 1) and false for the others.
            AdStatistics.record(this, showMode == 1);
        }
    }

    public void showAdWithMode(AdCallback callback, int mode) {
        // Because of the short-circuit, isFirstOpen is called, and its flag consumed, only for
        // tier-one users.
        if (AdConfig.isTierOne() && isFirstOpen()) {
            reportAdError(callback, "Users at tier 1: ad was loaded but no display on the first time you open launcher app");
            return;
        }

        // Mode 3 prefers the cached ad and falls back to an interstitial; mode 1 uses only the
        // cached ad; mode 2 only the interstitial; any other value fails with onAdError then
        // onAdClosed.
        if (mode == 3) {
            if (adCache.isLoaded()) {
                adCache.show(this, callback);
            } else {
                showInterstitialAd(callback);
            }
            return;
        }

        if (mode == 1) {
            if (adCache.isLoaded()) {
                adCache.show(this, callback);
                return;
            }

            if (callback != null) {
                callback.onAdError(AdNetwork.ADM, "ad was not loaded");
                callback.onAdClosed(AdNetwork.ADM);
            }
            return;
        }

        if (mode == 2) {
            showInterstitialAd(callback);
            return;
        }

        if (callback != null) {
            callback.onAdError(AdNetwork.ADM, "showMode not correct");
            callback.onAdClosed(AdNetwork.ADM);
        }
    }

    /* ******************************************* */

    protected void startTimerAnimator(long duration) {
        // Animates from 0 to duration over duration milliseconds; the values are not read, as the
        // animation only drives the per-frame check.
        ValueAnimator va = ValueAnimator
                .ofInt(0, (int) duration)
                .setDuration(duration);
        va.addUpdateListener(this::cancelAnimationIfReady);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after cancel as well, so an early cancel and a full
                // run both post showAdRunnable.
                postAction(showAdRunnable);
            }
        });
        va.start();
    }

    /* ******************************************* */

    protected final Runnable showAdRunnable = new Runnable() {

        // Used for the cached ad. Its close is forwarded to interstitialCallback so that both paths end
        // in onAdSkipped.
        private final AdCallback cachedAdCallback = new AdCallback() {
            @Override
            public void onAdShown(AdNetwork adNetwork) {
                recordAdResult(adNetwork, 1);
                markFirstAdShown();
            }

            @Override
            public void onAdClosed(AdNetwork adNetwork) {
                interstitialCallback.onAdClosed(adNetwork);
            }
        };

        private final AdCallback interstitialCallback = new AdCallback() {
            @Override
            public void onAdShown(AdNetwork adNetwork) {
                recordAdResult(adNetwork, 2);
                markFirstAdShown();
            }

            @Override
            public void onAdClosed(AdNetwork adNetwork) {
                onAdSkipped();
            }
        };

        @Override
        public void run() {
            // Without a network it returns without showing anything or calling onAdSkipped.
            if (!NetworkUtils.isNetworkAvailable(SplashOpenAdActivity.this)) {
                return;
            }
            try {
                if (isPrimaryAdReady()) {
                    showAdWithMode(cachedAdCallback, 1);
                    return;
                }
                // Reached only when the primary is not ready; a loaded secondary makes canShowAd
                // false, so the splash skips.
                if (!canShowAd()) {
                    onAdSkipped();
                    return;
                }
                // Skip only when the first ad was already shown (or the request is invalid) and the rate check does not allow another one
                boolean maySkip = wasFirstAdShown() || DeviceChecks.isInvalidRequest(SplashOpenAdActivity.this);
                // An interstitial is shown when skipping is not allowed, or when the tier check
                // fails and canShowAdByRate(100, 2) passes; every other case skips.
                if (!maySkip || (!AdTierChecker.isEligible(SplashOpenAdActivity.this) && canShowAdByRate(100, 2))) {
                    showAdWithMode(interstitialCallback, 2);
                    return;
                }
                onAdSkipped();
            } catch (Throwable throwable) {
                // Any failure while choosing also ends in onAdSkipped.
                onAdSkipped();
            }
        }
    };
}
