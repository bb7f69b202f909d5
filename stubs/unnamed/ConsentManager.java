// Stand-in for the consent SDK entry point (User Messaging Platform, not served): the consent
// info it hands out reports "not required", and no consent form is ever available.
package unnamed;

import android.content.Context;

public class ConsentManager {

    public interface OnFormLoaded {
        void onLoaded(ConsentForm form);
    }

    public interface OnError {
        void onError(FormError error);
    }

    private static ConsentInfo consentInfo;

    public static synchronized ConsentInfo getConsentInfo(Context context) {
        if (consentInfo == null) {
            consentInfo = new ConsentInfo();
        }
        return consentInfo;
    }

    public static void loadConsentForm(Context context, OnFormLoaded onLoaded, OnError onError) {
        onError.onError(new FormError());
    }
}
