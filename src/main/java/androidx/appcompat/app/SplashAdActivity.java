/*
 * Splash screen that loads one app-open ad and then moves to the next screen. startAdFlow defers
 * loadAppOpenAd through runWhenReady. When the ads are ready it logs install events and continues
 * the inherited flow. When that flow ends it validates the ad unit and calls goToNextScreen.
 */
package androidx.appcompat.app;

import android.os.Build;
import android.os.Bundle;

import java.util.List;

import unnamed.AdNetwork;
import unnamed.AdUnitValidator;
import unnamed.AppOpenAdLoader;
import unnamed.DeviceInfo;

public class SplashAdActivity extends CleverAdActivity {

    private void trackInstallEvents() {
        // On first install only: logs the device model, plus a second event when skip-ad is set;
        // each event gets its own Bundle.
        if (DeviceInfo.INSTANCE.isFirstInstall(this)) {
            Bundle bundle = new Bundle();
            bundle.putString("model", Build.MODEL);
            logEvent("app_gad_installed", bundle);
            if (DeviceInfo.INSTANCE.isSkipAd()) {
                bundle = new Bundle();
                bundle.putString("model", Build.MODEL);
                logEvent("app_gad_skip_ad", bundle);
            }
        }
    }

    @Override
    protected List<AdNetwork> getDefaultAdNetworks() {
        return super.getDefaultAdNetworks();
    }

    @Override
    protected List<AdNetwork> getAdNetworks() {
        return getDefaultAdNetworks();
    }

    private void loadAppOpenAd() {
        splashAdLoader = new AppOpenAdLoader(this);
        splashAdLoader.load(this, getSplashAdUnit(), null);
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
    protected void onAdsReady() {
        super.onAdsReady();
        trackInstallEvents();
        continueAdFlow();
    }

    @Override
    protected void onAdFlowFinished() {
        AdUnitValidator.validate(this);
        goToNextScreen();
    }
}
