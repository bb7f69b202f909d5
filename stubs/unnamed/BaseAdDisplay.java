// Stand-in for the ad library's ad display (the ad SDKs behind it are not available): no ad ever
// loads, and every show ends at once through the caller's callback (failed, then closed).
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

public class BaseAdDisplay {

    private static final String NO_FILL = "no ad available";

    public void preload(Activity activity, boolean cached, final AdLoadListener listener) {
        if (listener != null) {
            // An SDK answers later, on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadFailed(AdNetwork.NONE, NO_FILL);
                }
            });
        }
    }

    public boolean isAdReady() {
        return false;
    }

    public boolean isInterstitialLoaded() {
        return false;
    }

    public boolean isAdCached() {
        return false;
    }

    public boolean canShow(int delayBetweenAds) {
        return false;
    }

    public boolean canShowAt(int delayBetweenAds, int debounceInterval) {
        return false;
    }

    public void showList(Activity activity, AdCallback callback, List<AdNetwork> networks) {
        noFill(callback);
    }

    public void showAd(Activity activity, AdCallback callback, boolean canShow, List<AdNetwork> networks) {
        noFill(callback);
    }

    public void showFan(Activity activity, AdCallback callback, int delay, List<AdNetwork> networks) {
        noFill(callback);
    }

    public void loadBanner(ViewGroup viewGroup, AdRequest adRequest) {
    }

    public void loadNative(ViewGroup viewGroup, AdRequest adRequest) {
    }

    public void destroy() {
    }

    public void onDestroy(boolean finishing, Map<String, ViewGroup> views) {
    }

    public void onPaused(boolean finishing, Map<String, ViewGroup> views) {
    }

    public void onResumed(boolean finishing, Map<String, ViewGroup> views) {
    }

    public void onSaved(boolean finishing, Bundle outState) {
    }

    public void onRestored(boolean finishing, Bundle savedState) {
    }

    private void noFill(AdCallback callback) {
        if (callback != null) {
            callback.onAdFailed(AdNetwork.NONE, NO_FILL);
            callback.onAdClosed(AdNetwork.NONE);
        }
    }
}
