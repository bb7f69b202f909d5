/*
 * Overrides interstitial preloading so that it always installs a new DefaultAdDisplay first,
 * replacing any display set earlier, before asking it to preload.
 */
package androidx.appcompat.app;

import unnamed.AdLogger;
import unnamed.DefaultAdDisplay;

public class CleverAdActivity extends v {

    protected void preloadInterstitial() {
        this.adDisplay = new DefaultAdDisplay(this);
        if (isPreloadInterstitial()) {
            adDisplay.preload(this, true, null);
        } else {
            AdLogger.log("CleverAdActivity: isPreloadInterstitial=false");
        }
    }
}
