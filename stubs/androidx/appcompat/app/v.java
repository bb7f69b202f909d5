// Stand-in for the ad library's activity base between CleverAdActivity and AdActivity: the splash
// ad flow hooks. startAdFlow runs on create; work given to runWhenReady waits until the ads are
// ready (consent settled); the next screen is left to the subclass.
package androidx.appcompat.app;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AdConfig;
import unnamed.AdNetwork;
import unnamed.AppOpenAdLoader;

public class v extends AdActivity {

    protected AppOpenAdLoader splashAdLoader;

    private boolean adsReady;
    private final List<Runnable> readyTasks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startAdFlow();
    }

    protected List<AdNetwork> getDefaultAdNetworks() {
        return Arrays.asList(AdNetwork.ADM, AdNetwork.FAN, AdNetwork.MAD);
    }

    protected List<AdNetwork> getAdNetworks() {
        return getDefaultAdNetworks();
    }

    String getSplashAdUnit() {
        return AdConfig.adUnitId;
    }

    protected void startAdFlow() {
    }

    @Override
    void onAdsReady() {
        super.onAdsReady();
        adsReady = true;
        for (Runnable task : readyTasks) {
            task.run();
        }
        readyTasks.clear();
    }

    void runWhenReady(Runnable task) {
        if (adsReady) {
            task.run();
        } else {
            readyTasks.add(task);
        }
    }

    void continueAdFlow() {
        onAdFlowFinished();
    }

    protected void onAdFlowFinished() {
    }

    protected void goToNextScreen() {
    }

    protected void logEvent(String event, Bundle bundle) {
        logEventWithBundle(event, bundle);
    }
}
