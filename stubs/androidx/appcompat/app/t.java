// Stand-in for the ad library's activity base between AdActivity and GdprActivity: on create it
// starts the update check and the consent request; when consent is settled the ads are ready.
package androidx.appcompat.app;

import android.os.Bundle;

public class t extends GdprActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkForAppUpdate();
        requestConsent();
    }

    @Override
    protected void onConsentComplete() {
        super.onConsentComplete();
        onAdsReady();
    }

    void onAdsReady() {
    }
}
