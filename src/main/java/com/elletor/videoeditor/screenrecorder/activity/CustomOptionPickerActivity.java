/*
 * Applies the same ad gating as the media picker to the option picker. a() records whether the
 * floating logo service runs or the user is premium, and B() and canShowAdAt() reuse those flags,
 * which stay false until a() runs. C() is overridden to answer true.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import androidx.appcompat.mad.widget.FrameAdLayout;
import androidx.appsupport.mediapicker.activity.OptionPickerActivity;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.services.FloatingTextLogoService;
import com.elletor.videoeditor.screenrecorder.services.ServiceHelper;

import unnamed.AdRenderer;
import unnamed.PremiumPreferences;

public class CustomOptionPickerActivity extends OptionPickerActivity {
    private boolean floatingLogoRunning, adsDisabled;

    @Override
    protected void a(FrameAdLayout frameAdLayout) {
        floatingLogoRunning = ServiceHelper.isServiceRunning(this, FloatingTextLogoService.class);
        adsDisabled = PremiumPreferences.isPremium(this);

        if (!(floatingLogoRunning || adsDisabled)) {
            // A null layout falls back to the mp_ad_container view; if neither exists, no ad is
            // rendered.
            if (frameAdLayout == null)
                frameAdLayout = findViewById(R.id.mp_ad_container);
            if (frameAdLayout != null) {
                AdRenderer.renderNative(this, frameAdLayout.getTemplateView(), true, null, null);
                loadBannerSimple(frameAdLayout.getMonetizeView());
            }
        }
    }

    @Override
    protected void B() {
        if (floatingLogoRunning || adsDisabled) {
            super.B();
        } else {
            // With ads allowed, leaving tries an interstitial via showInterstitialOrFinish(0)
            // rather than super.B().
            showInterstitialOrFinish(0);
        }
    }

    @Override
    public boolean canShowAdAt(int interval, int timeout) {
        if (floatingLogoRunning || adsDisabled) {
            return false;
        }
        // The passed interval and timeout are ignored; fixed 100 and 4 are used instead.
        return super.canShowAdAt(100, 4);
    }

    /**
     * Returns true regardless of the ad flags.
     */
    @Override
    protected boolean C() {
        return true;
    }
}
