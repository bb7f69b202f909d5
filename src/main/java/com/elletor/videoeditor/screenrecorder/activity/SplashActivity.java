/*
 * Entry screen that decides whether to show a splash interstitial before opening MainActivity.
 * When the condition in onCreate holds, it shows the splash layout. After a 6000 ms delay it asks
 * the ad base class for an interstitial from a subset of networks, and closing the ad opens the
 * main screen. Otherwise, or when showing the ad throws, MainActivity opens right away.
 * openMainActivity passes on the launch intent's action and then finishes the splash.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.SplashAdActivity;

import com.elletor.videoeditor.screenrecorder.R;

import java.util.Arrays;
import java.util.List;

import unnamed.ActivityUtils;
import unnamed.AdHistory;
import unnamed.AdCallback;
import unnamed.AdNetwork;
import unnamed.PremiumPreferences;
import unnamed.PreferenceUtils;
import unnamed.WindowUtils;

public class SplashActivity extends SplashAdActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash layout is used only for non-premium users. It also needs either canShowAdAt(100, 4)
        // returning true, or both the SPLASH_AD preference and the ad history showing no splash ad
        // so far. Every other case goes straight to the main screen.
        if ((!PreferenceUtils.getBoolean(this, "SPLASH_AD", false) && !AdHistory.hasShownAd(SplashActivity.this)
                || canShowAdAt(100, 4))
                && !PremiumPreferences.isPremium(this)) {
            WindowUtils.makeStatusBarTransparent(this);

            setContentView(R.layout.activity_splash);
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed task does nothing if the splash is already finishing, for
                    // example when the user left during the 6 s wait.
                    if (!ActivityUtils.isFinishing(SplashActivity.this)) {
                        try {
                            showSplashAd();
                        } catch (Exception exc) {
                            openMainActivity();
                        }
                    }
                }
            }, 6000);
        } else {
            openMainActivity();
        }
    }

    @Override
    protected void preloadInterstitial() {
        super.preloadInterstitial();
    }

    @Override
    protected List<AdNetwork> getAdNetworks() {
        // Networks reported to the base class; showSplashAd passes its own list of three of them.
        return Arrays.asList(AdNetwork.ADM, AdNetwork.FAN, AdNetwork.UNITY, AdNetwork.MAD);
    }

    private void showSplashAd() {
        showInterstitialForTypes(new AdCallback() {
                      @Override
                      public void onAdClosed(AdNetwork network) {
                          // The main screen opens from onAdClosed. onAdShown only records the
                          // preference.
                          openMainActivity();
                      }

                      @Override
                      public void onAdShown(AdNetwork network) {
                          // Stores the value "true" under the SPLASH_AD key once an ad has been
                          // shown.
                          PreferenceUtils.putString(SplashActivity.this, "SPLASH_AD", "true");
                      }
                  }, Arrays.asList(AdNetwork.FAN, AdNetwork.MAD, AdNetwork.UNITY)
        );
    }

    private void openMainActivity() {
        try {
            Intent intent = getIntent();
            // The action of the launch intent is passed on to MainActivity; a null intent gives a
            // null action.
            String action = intent != null ? intent.getAction() : null;
            startActivity(new Intent(this, MainActivity.class)
                    .setAction(action)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // The splash finishes, so back from the main screen does not return here.
            finish();
        } catch (Throwable ignore) {
        }
    }
}
