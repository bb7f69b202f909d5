/*
 * Shows picker ads only when the floating logo service is not running and the user is not premium.
 * a() stores both checks in fields, and B() and canShowAdAt() read them later. Until a() has run,
 * both flags stay false and ads are treated as allowed.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import androidx.appcompat.mad.widget.FrameAdLayout;
import androidx.appsupport.mediapicker.activity.MediaPickerActivity;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.services.FloatingTextLogoService;
import com.elletor.videoeditor.screenrecorder.services.ServiceHelper;

import unnamed.AdRenderer;
import unnamed.PremiumPreferences;

public class CustomMediaPickerActivity extends MediaPickerActivity {
    private boolean floatingLogoRunning, adsDisabled;

    @Override
    protected void a(FrameAdLayout frameAdLayout) {
        floatingLogoRunning = ServiceHelper.isServiceRunning(this, FloatingTextLogoService.class);
        adsDisabled = PremiumPreferences.isPremium(this);

        if (!(floatingLogoRunning || adsDisabled)) {
            // A null layout falls back to the mp_ad_container view; if that is missing too,
            // nothing is rendered.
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
            // With ads allowed, leaving goes through showInterstitialOrFinish(0) instead of
            // super.B().
            showInterstitialOrFinish(0);
        }
    }

    @Override
    public boolean canShowAdAt(int interval, int timeout) {
        if (floatingLogoRunning || adsDisabled) {
            return false;
        }
        // The caller's interval and timeout are ignored and replaced with fixed 100 and 4.
        return super.canShowAdAt(100, 4);
    }
}
