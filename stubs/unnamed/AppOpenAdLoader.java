// Stand-in for the ad library's app-open ad loader: no ad loads; the listener, if any, hears so.
package unnamed;

import android.app.Activity;

public class AppOpenAdLoader {

    public AppOpenAdLoader(Activity activity) {
    }

    public void load(Activity activity, String adUnitId, AdLoadListener listener) {
        if (listener != null) {
            listener.onLoadFailed(AdNetwork.NONE, "no ad available");
        }
    }
}
