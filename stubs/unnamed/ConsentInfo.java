// Stand-in for the consent SDK's consent information: the update answers on the main thread with
// status 1 (not required) and no form.
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInfo {

    public interface OnUpdated {
        void onUpdated();
    }

    private int consentStatus = 0;

    public void requestConsentInfoUpdate(Activity activity, ConsentParams params, final OnUpdated onUpdated, ConsentManager.OnError onError) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                consentStatus = 1;
                onUpdated.onUpdated();
            }
        });
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    public int getConsentStatus() {
        return consentStatus;
    }
}
