/*
 * Loads AdMob native ads for a list screen and reports the outcome through an AdRecyclerListener,
 * retrying across networks chosen by a BaseAdDisplay. requestAds validates the request and picks
 * the network for the current attempt index. For ADM it calls loadNativeAds, with the shared
 * RetryingListener in place of the caller's listener. Errors from those loads and checks go
 * through that wrapper, which calls requestAds again until attemptCount reaches maxRetries and
 * then passes the last error on; a success resets the counter. Loaded ads are kept in loadedAds
 * and handed to AdRecyclerUtils.clearAds in onDestroy.
 */
package androidx.appcompat.app;

import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdConfig;
import unnamed.AdErrorFormatter;
import unnamed.AdLogger;
import unnamed.AdManager;
import unnamed.AdNetwork;
import unnamed.AdRecyclerUtils;
import unnamed.AdUnitValidator;
import unnamed.BaseAdDisplay;
import unnamed.DeviceChecks;

public class NativeAdRecyclerActivity extends FlexAdActivity {

    /**
     * Static, so it is shared by all instances; once requestAds has set it to a positive value it
     * is never recomputed.
     */
    private static int maxRetries;

    private AdLoader adLoader;
    private int maxRequests;
    private int failureCount;
    /**
     * Index of the current attempt; it picks the network from BaseAdDisplay and is compared with
     * maxRetries by RetryingListener.
     */
    private int attemptCount;

    private final List<Object> loadedAds = new ArrayList<>();
    private final RetryingListener retryingListener = new RetryingListener();

    /**
     * ADM path only. It checks the unit id and that maxRequest is in the range 1 to 5, then builds
     * and starts a loader. If a loader is still loading, the call only logs and no callback is
     * made.
     */
    private void loadNativeAds(int maxRequest, AdRecyclerListener adRecyclerListener) {
        if (TextUtils.isEmpty(AdConfig.adUnitId)) {
            notifyAdError(adRecyclerListener, "ADM (forUnifiedNativeAd): The Context or ViewGroup or Ad Unit Id must not be null");
            return;
        }
        if (!AdUnitValidator.isValid(AdConfig.adUnitId)) {
            notifyAdError(adRecyclerListener, "ADM (forUnifiedNativeAd): UnitId is not used");
            return;
        }
        if (maxRequest < 1 || maxRequest > 5) {
            notifyAdError(adRecyclerListener, "ADM (forUnifiedNativeAd): maxRequest must be greater than 0 and less than 6");
            return;
        }
        if (adLoader != null && adLoader.isLoading()) {
            if (AdLogger.isEnabled()) {
                AdLogger.info("Ad is loading or loaded [net: ADM, type: forNativeAd]");
            }
        } else {
            try {
                adLoader = new AdLoader.Builder(this, AdConfig.adUnitId)
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd nativeAd) {
                                try {
                                    // An ad that arrives after onDestroy is released at once.
                                    if (isDestroyed()) {
                                        nativeAd.destroy();
                                        return;
                                    }
                                    loadedAds.add(nativeAd);
                                    // The listener is told only once the loader reports it is no
                                    // longer loading, so a batch of several ads is reported after
                                    // its last arrival.
                                    if (adLoader != null && !adLoader.isLoading()) {
                                        notifyAdsLoaded(adRecyclerListener);
                                    }
                                } catch (Throwable ignore) {
                                }
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                // Same rule for failures: an error is reported only when the
                                // loader has stopped loading.
                                if (adLoader != null && !adLoader.isLoading()) {
                                    notifyAdError(adRecyclerListener, "ADM (forNativeAd): " + AdErrorFormatter.format(adError));
                                }
                            }
                        }).build();

                // One ad uses loadAd; 2 to 5 use loadAds with that count.
                if (maxRequest == 1) {
                    adLoader.loadAd(AdErrorFormatter.createRequest());
                } else {
                    adLoader.loadAds(AdErrorFormatter.createRequest(), maxRequest);
                }
            } catch (Throwable throwable) {
                notifyAdError(adRecyclerListener, "ADM (forNativeAd): " + throwable.getMessage());
            }
        }
    }

    private void notifyAdError(AdRecyclerListener adRecyclerListener, String reason) {
        if (AdLogger.isEnabled()) {
            AdLogger.error("NativeAdRecyclerActivity, Ad Failed: " + reason);
        }
        if (adRecyclerListener != null) {
            adRecyclerListener.onAdError(reason);
        }
    }

    private void notifyAdsLoaded(AdRecyclerListener adRecyclerListener) {
        if (AdLogger.isEnabled()) {
            AdLogger.info("NativeAdRecyclerActivity, Ad loaded: forNativeAd");
        }
        if (adRecyclerListener != null) {
            adRecyclerListener.onAdsLoaded();
        }
    }

    public final void requestAds(
            BaseAdDisplay baseAdDisplay,
            int maxRequest,
            AdNetwork network,
            AdRecyclerListener adRecyclerListener) {
        if (DeviceChecks.isInvalidRequest(this)) {
            notifyAdError(adRecyclerListener, "Invalid ad request.");
            return;
        }
        maxRequests = maxRequest;
        if (baseAdDisplay == null) {
            notifyAdError(adRecyclerListener, "BaseAdDisplay must be not null");
            return;
        }
        AdManager.getInstance().register(this);

        // The first positive value wins: the stored maxRetries, then the display's value, then 1.
        maxRetries = maxRetries > 0 ? maxRetries : baseAdDisplay.getMaxRetries(false);
        maxRetries = maxRetries > 0 ? maxRetries : 1;

        // attemptCount selects the network, so each retry asks the display for the network at the
        // next index.
        AdNetwork adNetwork = baseAdDisplay.getAdNetwork(attemptCount, false);

        if (!AdNetwork.isSupported(adNetwork)) {
            notifyAdError(adRecyclerListener, adNetwork.name() + " not found.");
            return;
        }
        if (maxRequest < 1) {
            notifyAdError(adRecyclerListener, "maxRequest must be greater than 0 and less than 6");
            return;
        }

        // The network argument marks a network to skip. When it equals this attempt's choice, the
        // attempt is counted and failed through retryingListener, which retries. Example: with
        // maxRetries 3, network ADM and ADM chosen at index 0, attempt 1 is skipped and requestAds
        // runs again with index 1.
        if (network != null && network == adNetwork) {
            retryingListener.adDisplay = baseAdDisplay;
            retryingListener.adNetwork = network;
            retryingListener.listener = adRecyclerListener;
            attemptCount++;
            notifyAdError(retryingListener, adNetwork.name() + ": ad ignored");
            return;
        }
        retryingListener.adDisplay = baseAdDisplay;
        // The caller's network, not the chosen one, is stored, so the same network stays excluded
        // on every retry.
        retryingListener.adNetwork = network;
        retryingListener.listener = adRecyclerListener;
        attemptCount++;

        if (AdLogger.isEnabled()) {
            AdLogger.info("NativeAdRecyclerActivity, Ad is loading [net: " + adNetwork.name() + ", type: NativeAdRecycler]");
        }
        if (adNetwork == AdNetwork.ADM) {
            loadNativeAds(maxRequest, retryingListener);
        } else {
            notifyAdError(retryingListener, adNetwork.name() + ": not supported");
        }
    }

    @Override
    protected void onDestroy() {
        // With the loader nulled, the adLoader != null checks in the load callbacks fail, so a
        // late failure notifies nobody.
        adLoader = null;
        AdRecyclerUtils.clearAds(loadedAds);
        loadedAds.clear();
        super.onDestroy();
    }

    // region INNER_CLASS -> RetryingListener

    private class RetryingListener implements AdRecyclerListener {

        private AdNetwork adNetwork;
        private BaseAdDisplay adDisplay;
        private AdRecyclerListener listener;

        @Override
        public void onAdError(String message) {
            // Retries reuse the values saved by the last requestAds call, including the caller's
            // own listener.
            if (attemptCount < maxRetries) {
                requestAds(adDisplay, maxRequests, adNetwork, listener);
            } else {
                // The last failure also resets the count, so a later requestAds starts again
                // from the first network.
                attemptCount = 0;
                if (listener != null) {
                    listener.onAdError(message);
                }
            }
        }

        @Override
        public void onAdsLoaded() {
            failureCount = 0;
            attemptCount = 0;
            if (listener != null) {
                listener.onAdsLoaded();
            }
        }
    }

    // endregion

    public interface AdRecyclerListener {
        void onAdError(String reason);

        void onAdsLoaded();
    }
}
