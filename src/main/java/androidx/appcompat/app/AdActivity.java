/*
 * Routes interstitial, banner and native ad requests from an activity to a BaseAdDisplay, and
 * forwards the activity's lifecycle events to that display and to an optional AdLifecycleHelper.
 * onCreate starts the ad services and the remote config load, runs the initAds hook, and then
 * preloads an interstitial. The load paths check whether the device request is blocked, register
 * the target container when the request has no placement, and hand the request to the display.
 * Callers learn of failures through notifyError, which sends a failure and then a close.
 * Interstitial loads can show a loading dialog, and how that dialog ends decides whether the ad is
 * shown. A main-thread Handler, built only when first needed, runs delayed tasks and is cleared in
 * onDestroy.
 */
package androidx.appcompat.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.mad.widget.FrameAdLayout;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AdCallback;
import unnamed.AdCallbackWrapper;
import unnamed.AdConfig;
import unnamed.AdErrorReporter;
import unnamed.AdLoadListener;
import unnamed.AdLoadingDialog;
import unnamed.AdLogger;
import unnamed.AdLifecycleHelper;
import unnamed.AdNetwork;
import unnamed.AdPlacement;
import unnamed.AdRenderer;
import unnamed.AdRequest;
import unnamed.AdSize;
import unnamed.AdStatistics;
import unnamed.AdTierChecker;
import unnamed.AdType;
import unnamed.BaseAdDisplay;
import unnamed.DefaultAdDisplay;
import unnamed.DeviceChecks;
import unnamed.DeviceInfo;
import unnamed.InterstitialLoadingDialog;
import unnamed.NetworkUtils;
import unnamed.PlacementUtils;
import unnamed.Preconditions;
import unnamed.PreferenceFlags;
import unnamed.RemoteConfig;

public class AdActivity extends t {

    /**
     * ensureDisplay creates this on demand, and the preload and load paths call it. The show and
     * query methods do not, so while this is null they report failure or false.
     */
    protected BaseAdDisplay adDisplay;

    /**
     * Receives the same lifecycle events as the display. It stays null unless a subclass assigns
     * it, and onDestroy sets it back to null.
     */
    protected AdLifecycleHelper lifecycleHelper;

    private final boolean enabled = false;

    /**
     * volatile so that the double-checked locking in getMainHandler makes a fully built Handler
     * visible to other threads.
     */
    private volatile Handler mainHandler;
    /**
     * Holds the containers registered for ads that have no placement. They are handed to the
     * display on pause, resume and destroy, and ConcurrentHashMap lets any thread register one.
     */
    private final Map<String, ViewGroup> registeredViews = new ConcurrentHashMap<>();
    private final Object mainHandlerLock = new Object();

    /**
     * Should checked after {@code super.onCreate(savedInstanceState);}
     */
    protected void initAds() {

    }

    /**
     * @return creates Handler only on demand - when it is needed and for the first time
     */
    public Handler getMainHandler() {
        // The unlocked check skips the lock once the Handler exists. The second check inside the
        // lock stops two threads from each building their own.
        if (mainHandler == null) {
            synchronized (mainHandlerLock) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    /**
     * Subclasses return false to stop preloadInterstitial from asking the display for an
     * interstitial.
     */
    public boolean isPreloadInterstitial() {
        return true;
    }

    /**
     * Key prefix for registeredViews; a fixed tag is used if reading the class name throws.
     */
    private String viewKeyPrefix() {
        // Both paths replace the empty start. A class named MainActivity gives the prefix
        // "MainActivity:".
        String tag = "";
        try {
            tag = getClass().getSimpleName() + ":";
        } catch (Throwable ignored) {
            tag = "clz_tag:";
        }
        return tag;
    }

    void onAdsReady() {

    }

    protected void preloadInterstitial() {
        // The display must exist before preload. A display that a subclass has already set is
        // kept.
        ensureDisplay();
        if (isPreloadInterstitial()) {
            // Passes true and no listener, so no caller hears how this preload turns out.
            adDisplay.preload(this, true, null);
        } else {
            AdLogger.log("AdActivity: isPreloadInterstitial=false");
        }
    }

    public boolean isAdReady() {
        return adDisplay != null && adDisplay.isAdReady();
    }

    public boolean isInterstitialLoaded() {
        return adDisplay != null && adDisplay.isInterstitialLoaded();
    }

    public boolean isAdCached() {
        return adDisplay != null && adDisplay.isAdCached();
    }

    protected boolean isAdBlocked() {
        // When this returns true, the layout loaders stop before loading and renderAdByType draws
        // nothing.
        return AdTierChecker.isAdFree(this);
    }

    protected boolean shouldUseFallback() {
        // Fallback applies when AdConfig disables ads, the user is ad-free, or the debug
        // preference flag is off. The layout loaders then call o() on the layout instead of
        // starting the shimmer timeout.
        return !AdConfig.enabled || isAdBlocked() || !PreferenceFlags.isDebugActive(this);
    }

    @Override
    protected void onStatusChanged(int status, String statusName) {
        super.onStatusChanged(status, statusName);
        // The status name becomes the event name, and logEvent records it only when shouldShowAds
        // allows.
        logEvent(statusName);
    }

    public void showInterstitialForTypes(AdCallback callback, List<AdNetwork> supportedAds) {

        // Unlike the load paths, the show methods never create the display. Before any preload or
        // load has run, they go straight to notifyError.
        if (adDisplay != null) {
            adDisplay.showList(this, callback, supportedAds);
        } else {
            notifyError(callback, "AdDisplay is null");
        }
    }

    public void showInterstitial(AdCallback callback, boolean canShow, List<AdNetwork> supportAds) {

        if (adDisplay != null) {
            adDisplay.showAd(this, callback, canShow, supportAds);
        } else {
            notifyError(callback, "AdDisplay is null");
        }
    }

    public void showFanInterstitial(AdCallback callback) {
        // A delay of 0 is passed to the display unchanged.
        showFanInterstitialDelayed(callback, 0);
    }

    public void showFanInterstitialDelayed(AdCallback callback, int delayed) {

        if (adDisplay != null) {
            // Restricts the display to the FAN network by passing a one-element list.
            adDisplay.showFan(this, callback, delayed, Collections.singletonList(AdNetwork.FAN));
        } else {
            notifyError(callback, "AdDisplay is null");
        }

    }

    /**
     * Logs the ad result when the ad is dismissed.
     */
    public abstract class LoggingAdListener extends AdCallback {
        /**
         * This is a non-static inner class, so each instance is bound to the AdActivity whose
         * logAdResult it calls. Subclasses such as FinishListener must supply that outer instance.
         */
        @Override
        public void onAdDismissed(AdNetwork adNetwork) {
            logAdResult(adNetwork);
        }
    }

    public void loadInterstitial(AdCallback callback) {
        // A null network list is passed on as it is, and the display decides what null means.
        loadInterstitialForTypes(callback, null);
    }

    public void loadInterstitialForTypes(AdCallback callback, List<AdNetwork> adNetworks) {

        loadInterstitialInternal(callback, adNetworks, false);
    }

    public void loadInterstitialInternal(final AdCallback callback, List<AdNetwork> adNetworks, boolean withLoadingDialog) {

        // Creates the display if needed, so this path works even when nothing has been preloaded.
        ensureDisplay();

        if (adDisplay != null) {

            // The wrapper never asks to skip, and it is what showAd receives. Errors raised by
            // this method itself go to the raw callback instead.
            AdCallbackWrapper wrapper = new AdCallbackWrapper(callback) {

                @Override
                public boolean shouldSkip() {
                    return false;
                }
            };

            // With an ad already cached or loaded, no preload runs. The ad is shown at once, or
            // after a short loading dialog when withLoadingDialog is true.
            if (isAdCached() || isInterstitialLoaded()) { // no need to call preload
                if (withLoadingDialog) {
                    try {
                        AdLoadingDialog dialog = InterstitialLoadingDialog.create();
                        dialog.setListener((d) -> displayAfterDialog(wrapper, adNetworks, d));
                        // On the cached path the dialog waits at most 4_000 ms before its listener
                        // calls displayAfterDialog.
                        dialog.setTimeout(4_000);
                        dialog.show(getSupportFragmentManager(), InterstitialLoadingDialog.class.getSimpleName());

                    } catch (Throwable error) {
                        // If the dialog cannot be created or shown, the cached ad is shown
                        // directly instead.
                        adDisplay.showAd(this, wrapper, true, adNetworks);
                    }
                } else {
                    adDisplay.showAd(this, wrapper, true, adNetworks);
                }

                return;
            }
            // Only the load path refuses blocked requests; the cached path above shows the ad
            // regardless.
            if (DeviceChecks.isRequestBlocked(this)) {
                notifyError(callback, "Invalid ad request");
                return;
            }

            try {
                // The dialog's listener calls displayAfterLoad. Each preload outcome below sets
                // the dialog's result before dismissing it, so the listener can tell success from
                // failure.
                AdLoadingDialog dialog = AdLoadingDialog.create();
                dialog.setListener((d) -> displayAfterLoad(wrapper, adNetworks, callback, d));
                // getAdTimeout returns AdConfig.adTimeout, and zero or a negative value falls back
                // to 10_000 ms. An adTimeout of 0 therefore waits 10 seconds, while 5_000 waits 5
                // seconds.
                long timeout = this.getAdTimeout() > 0
                        ? this.getAdTimeout()
                        : 10_000;
                dialog.setTimeout(timeout);
                dialog.show(this.getSupportFragmentManager(), AdLoadingDialog.class.getSimpleName());

                // isAdCached was false at the check above, so this normally passes false.
                adDisplay.preload(this, this.isAdCached(), new AdLoadListener() {
                    @Override
                    public void onLoadFailed(AdNetwork adNetwork, String error) {
                        // Once the activity is gone, a late load result does not touch the dialog.
                        // result 0 marks failure and 1 marks success, which displayAfterLoad
                        // reads.
                        if (!NetworkUtils.isActivityGone(AdActivity.this)) {
                            try {
                                dialog.result = 0;
                                dialog.dismiss();
                            } catch (Throwable e) {
                                // If dismiss throws, the caller receives a failure and a close
                                // carrying the exception message.
                                notifyError(callback, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onLoadSuccess(AdNetwork adNetwork) {
                        if (!NetworkUtils.isActivityGone(AdActivity.this)) {
                            try {
                                dialog.result = 1;
                                dialog.dismiss();
                            } catch (Throwable e) {
                                notifyError(callback, e.getMessage());
                            }
                        }
                    }
                });

            } catch (Throwable error) {
                // Any exception while building or showing the dialog, or while starting preload,
                // becomes a failure plus a close for the caller.
                notifyError(callback, error.getMessage());
            }
        } else {
            notifyError(callback, "AdDisplay is null");
        }
    }

    /**
     * Shows the ad if the dialog reported success or an ad became ready meanwhile; otherwise the
     * caller gets failure and close.
     */
    private void displayAfterDialog(AdCallbackWrapper callback, List<AdNetwork> supportedAds, AdLoadingDialog adLoadingDialog) {

        // Once the activity is gone nothing happens, so the callback gets neither a show nor an
        // error.
        if (!NetworkUtils.isActivityGone(this)) {

            // Result 1 from the dialog is enough to show, and so is an ad that became ready while
            // the dialog was up. Otherwise the caller gets a failure and then a close.
            if ((adLoadingDialog != null && adLoadingDialog.result == 1) || this.isAdCached() || this.isInterstitialLoaded()) {
                adDisplay.showAd(this, callback, true, supportedAds);

            } else {
                // Here the wrapper receives the error, whereas displayAfterLoad sends it to the
                // raw callback.
                notifyError(callback, "Ad is not loaded");
            }
        }
    }

    private void displayAfterLoad(AdCallbackWrapper wrapper, List<AdNetwork> supportedAds, AdCallback callback, AdLoadingDialog dialog) {

        if (!NetworkUtils.isActivityGone(this)) {
            // Uses the same test as displayAfterDialog; only the recipient of the error differs.
            if ((dialog != null && dialog.result == 1) || this.isAdCached() || this.isInterstitialLoaded()) {
                adDisplay.showAd(this, wrapper, true, supportedAds);
            } else {
                if (callback != null) {
                    notifyError(callback, "Ad is not loaded");
                }
            }
        }
    }

    public boolean canShowAd(int delayBetweenAds) {
        // The display interprets delayBetweenAds; this returns false while there is no display.
        return adDisplay != null && adDisplay.canShow(delayBetweenAds);
    }

    public boolean canShowAdAt(int delayBetweenAds, int debounceInterval) {
        return adDisplay != null && adDisplay.canShowAt(delayBetweenAds, debounceInterval);
    }

    private void reportError(ViewGroup viewGroup, String error, AdRequest adRequest) {
        // An error is reported only when a request exists, because the request's tag is sent along
        // with it.
        if (adRequest != null) {
            AdErrorReporter.report(AdNetwork.NONE, viewGroup, error, adRequest.getTag());
        }
    }

    private void reportInvalidRequest(ViewGroup viewGroup, AdRequest adRequest) {
        this.reportError(viewGroup, "AdActivity => Invalid ad request.", adRequest);
    }

    private void reportNoDisplay(ViewGroup viewGroup, AdRequest adRequest) {
        this.reportError(viewGroup, "AdActivity => AdDisplay is null.", adRequest);
    }

    public void loadBanner(ViewGroup viewGroup, AdRequest adRequest) {

        // A null request is rejected here, before any other step runs.
        Preconditions.requireNonNull(adRequest, "adRequest must not be null");

        // On a blocked device the error is reported and nothing is loaded.
        if (DeviceChecks.isRequestBlocked(this)) {

            this.reportInvalidRequest(viewGroup, adRequest);
            return;
        }

        // Only containers whose request has no placement are registered. They later receive the
        // display's pause, resume and destroy handling.
        if (!PlacementUtils.hasPlacement(adRequest.getPlacement())) {
            registerView(viewGroup);
        }

        ensureDisplay();
        // A local copy, so that the null check and the call use the same reference.
        BaseAdDisplay adDisplay = this.adDisplay;
        if (adDisplay != null) {
            adDisplay.loadBanner(viewGroup, adRequest);
        } else {
            this.reportNoDisplay(viewGroup, adRequest);
        }
    }

    public void loadBannerLayout(FrameAdLayout viewGroup, AdRequest adRequest) {

        // Ad-free users get o() and nothing more. The fallback case below also calls o(), but it
        // still renders the template and loads the banner.
        if (this.isAdBlocked()) {
            viewGroup.o();
            return;
        }
        if (this.shouldUseFallback()) {
            viewGroup.o();
        } else {
            viewGroup.setDefaultShimmerTimeout();
        }
        // The template is drawn into the layout's template view first, then the real banner is
        // loaded into its monetize view.
        this.renderAdByType(AdType.BANNER, viewGroup.getTemplateView(), adRequest);
        loadBanner(viewGroup.getMonetizeView(), adRequest);
    }

    public void loadNativeAd(ViewGroup viewGroup, AdRequest adRequest) {

        Preconditions.requireNonNull(adRequest, "adRequest must not be null");

        if (DeviceChecks.isRequestBlocked(this)) {

            this.reportInvalidRequest(viewGroup, adRequest);
            return;
        }

        if (!PlacementUtils.hasPlacement(adRequest.getPlacement())) {
            registerView(viewGroup);
        }

        ensureDisplay();
        BaseAdDisplay adDisplay = this.adDisplay;
        if (adDisplay != null) {
            adDisplay.loadNative(viewGroup, adRequest);
        } else {
            this.reportNoDisplay(viewGroup, adRequest);
        }
    }

    public void loadNativeLayout(FrameAdLayout viewGroup, AdRequest adRequest) {

        if (this.isAdBlocked()) {
            viewGroup.o();
            return;
        }
        if (this.shouldUseFallback()) {
            viewGroup.o();
        } else {
            viewGroup.setDefaultShimmerTimeout();
        }
        // Native layouts use the NATIVE_LARGE template rendering.
        this.renderAdByType(AdType.NATIVE_LARGE, viewGroup.getTemplateView(), adRequest);
        loadNativeAd(viewGroup.getMonetizeView(), adRequest);
    }

    /**
     * @return if allow to show ads
     */
    protected boolean shouldShowAds() {
        // True when ads are enabled and either expiresAt is 0 or less or the clock has reached it.
        // With expiresAt 5_000, a clock of 4_999 gives false and 5_000 gives true.
        return AdConfig.enabled && (AdConfig.expiresAt <= 0 || System.currentTimeMillis() >= AdConfig.expiresAt);
    }

    protected void releaseResources() {
        s.g();
        // The display is destroyed but left in the field.
        if (adDisplay != null) {
            adDisplay.destroy();
        }
    }

    protected void renderAdByType(AdType adType, ViewGroup container, AdRequest adRequest) {

        // Returns without drawing when AdConfig turns banners off, no type is given,
        // DeviceInfo.Support reports support, or the user is ad-free.
        if (!AdConfig.bannerEnabled || adType == null || DeviceInfo.Support.isSupported() || isAdBlocked()) {
            return;
        }

        // A null request gives the renderer a null placement and a null size.
        AdPlacement placement = adRequest != null
                ? adRequest.getPlacement()
                : null;

        AdSize size = adRequest != null
                ? adRequest.getSize()
                : null;

        switch (adType) {
            case BANNER: {
                AdRenderer.renderBanner(this, container, true, placement, size);
                break;
            }
            case NATIVE_LARGE: {
                AdRenderer.renderNativeLarge(this, container, true, placement, size);
                break;
            }
            // Any type other than BANNER or NATIVE_LARGE uses the plain native renderer.
            default:
                AdRenderer.renderNative(this, container, true, placement, size);
        }
    }

    protected void logEvent(String event) {
        if (shouldShowAds()) {
            AdStatistics.logEvent(this, event);
        }
    }

    protected void logEventWithBundle(String event, Bundle bundle) {
        if (shouldShowAds()) {
            AdStatistics.logEventWithBundle(this, event, bundle);
        }
    }

    protected void logAdResult(AdNetwork adNetwork) {
        if (shouldShowAds()) {
            // A null network is logged as an empty result.
            if (adNetwork != null) {
                AdStatistics.logAdResult(this, adNetwork.getName());
            } else {
                AdStatistics.logEmptyResult(this);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ad services are initialised and the remote config load started before the initAds
        // hook runs. Preload comes last, and here it keeps any display the hook set.
        super.onCreate(savedInstanceState);
        AdApplication.initAds(this);
        RemoteConfig.getInstance().load();
        initAds();
        preloadInterstitial();
    }

    @Override
    protected void onDestroy() {

        // Registered views go to the display on destroy. The map itself is not cleared.
        if (adDisplay != null) {
            adDisplay.onDestroy(false, this.registeredViews);
        }
        if (this.lifecycleHelper != null) {
            this.lifecycleHelper.onDestroy();
            this.lifecycleHelper = null;
        }
        // Callbacks still pending from runDelayed are dropped with the activity.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // In pause, resume, restore and save, the display and the helper are told before super
        // runs. In destroy, super also runs last.
        if (adDisplay != null) {
            adDisplay.onPaused(false, this.registeredViews);
        }
        if (this.lifecycleHelper != null) {
            this.lifecycleHelper.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (adDisplay != null) {
            adDisplay.onRestored(false, savedInstanceState);
        }
        if (this.lifecycleHelper != null) {
            this.lifecycleHelper.onRestore(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (adDisplay != null) {
            adDisplay.onResumed(false, this.registeredViews);
        }
        if (this.lifecycleHelper != null) {
            this.lifecycleHelper.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (adDisplay != null) {
            adDisplay.onSaved(false, outState);
        }
        if (this.lifecycleHelper != null) {
            this.lifecycleHelper.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    public void runOnMain(Runnable runnable) {
        this.runOnUiThread(runnable);
    }

    public void runOnMainMaybeSafe(Runnable runnable, boolean addSafetyCheck) {
        if (addSafetyCheck) {
            // With the check, the runnable runs on the UI thread only while the activity is still
            // alive at run time, and its exceptions are printed rather than thrown.
            this.runOnUiThread(() -> runSafely(runnable));
        } else {
            this.runOnUiThread(runnable);
        }
    }

    public long getAdTimeout() {
        return AdConfig.adTimeout;
    }

    public void runDelayed(Runnable runnable, long millis) {
        // A delay of zero or less goes through runOnUiThread, which runs at once when already on
        // the main thread. Positive delays are posted to the shared handler, so onDestroy removes
        // them.
        if (millis <= 0) {
            runOnMain(runnable);
        } else {
            getMainHandler().postDelayed(runnable, millis);
        }
    }

    public void runSafelyOnMain(Runnable runnable) {
        runOnMainMaybeSafe(runnable, true);
    }

    private void runSafely(Runnable runnable) {
        // Aliveness is checked when the task runs, not when it was posted.
        if (!NetworkUtils.isActivityAlive(this)) {
            return;
        }
        if (runnable != null) {
            try {
                runnable.run();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    protected void ensureDisplay() {
        // Only fills an empty field, so a display set earlier is kept.
        if (adDisplay == null) {
            adDisplay = new DefaultAdDisplay(this);
        }
    }

    public void showInterstitialWithFlag(AdCallback listener, boolean canShow) {
        showInterstitial(listener, canShow, null);
    }

    public void loadBannerSimple(ViewGroup viewGroup) {
        loadBannerAd(viewGroup, null);
    }

    public void loadBannerAd(ViewGroup viewGroup, AdPlacement placement) {
        loadBannerAdWithConfig(viewGroup, placement, null);
    }

    public void loadBannerAdWithConfig(ViewGroup mainView, AdPlacement placement, AdSize adSize) {
        AdRequest adRequest = new AdRequest.Builder()
                .placement(placement)
                .size(adSize)
                .build();
        this.loadBanner(mainView, adRequest);
    }

    public void loadFrameAd(FrameAdLayout viewGroup) {
        loadBannerLayoutWithConfig(viewGroup, null, null);
    }

    public void loadBannerLayoutWithConfig(FrameAdLayout viewGroup, AdPlacement placement, AdSize adSize) {
        AdRequest adRequest = new AdRequest.Builder()
                .placement(placement)
                .size(adSize)
                .build();
        this.loadBannerLayout(viewGroup, adRequest);
    }

    public void loadNativeAdSimple(ViewGroup viewGroup, AdPlacement placement) {
        loadNativeAdWithConfig(viewGroup, placement, null);
    }

    public void loadNativeAdWithConfig(ViewGroup mainView, AdPlacement placement, AdSize adSize) {
        AdRequest adRequest = new AdRequest.Builder()
                .placement(placement)
                .size(adSize)
                .build();
        this.loadNativeAd(mainView, adRequest);
    }

    public void loadNativeLayoutSimple(FrameAdLayout viewGroup, AdPlacement placement) {
        loadNativeLayoutWithConfig(viewGroup, placement, null);
    }

    public void loadNativeLayoutWithConfig(FrameAdLayout mainView, AdPlacement placement, AdSize adSize) {
        AdRequest adRequest = new AdRequest.Builder()
                .placement(placement)
                .size(adSize)
                .build();

        this.loadNativeLayout(mainView, adRequest);
    }

    public void showInterstitialAd(AdCallback listener) {
        // A show is allowed when the display permits one with no delay, or already has an ad
        // ready.
        showInterstitialWithFlag(listener, this.canShowAd(0) || isAdReady());
    }

    public void showInterstitialAndFinish() {
        showInterstitialOrFinish(0);
    }

    public void showInterstitialOrFinish(int delayBetweenAds) {
        showInterstitialWithFlag(new AdCallback() { // finishes the activity once the interstitial is closed
            @Override
            public void onAdClosed(AdNetwork adNetwork) {
                finish();
            }

            @Override
            public void onAdDismissed(AdNetwork adNetwork) {
                logAdResult(adNetwork);
            }
        }, this.canShowAd(delayBetweenAds));
    }

    public void showFanAd() {
        showFanAdWithDelay(0);
    }

    public void showFanAdAt(int delayBetweenAds) {
        showFanAdWithDelay(delayBetweenAds);
    }

    @Deprecated
    public void showFanAdWithDelay(int delayBetweenAds) {
        // FinishListener finishes this activity when the ad closes and logs the result when the ad
        // is dismissed.
        showFanInterstitialDelayed(new FinishListener(this), delayBetweenAds);
    }

    public void showMadInterstitial(AdCallback listener) {
        showInterstitialForTypes(listener, Collections.singletonList(AdNetwork.MAD));
    }

    public void registerView(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return;
        }
        try {
            // Registering the same container twice gives the same key, so its entry is replaced
            // rather than added again. Two containers with equal hash codes in the same class
            // would share one entry.
            String key = viewKeyPrefix() + viewGroup.hashCode();
            this.registeredViews.put(key, viewGroup);
        } catch (Throwable error) {
            //do nothing
        }
    }

    protected void notifyError(AdCallback listener, String error) {
        if (listener != null) {
            try {
                // The failure and the close both use network NONE. If onAdFailed throws,
                // onAdClosed is skipped.
                listener.onAdFailed(AdNetwork.NONE, error);
                listener.onAdClosed(AdNetwork.NONE);
            } catch (Throwable throwable) {
                //do nothing
            }
        }
    }

    protected void setViewVisibility(View view, int visibility) {
        try {
            // setVisibility is skipped when the view already has that visibility.
            if (view != null && view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        } catch (Throwable error) {
            //do nothing
        }
    }
}
