// Stand-in for the consent SDK's form: showing it closes it at once.
package unnamed;

import android.app.Activity;

public class ConsentForm {

    public interface DismissCallback {
        void onResult(FormError error);
    }

    public void show(Activity activity, DismissCallback callback) {
        callback.onResult(null);
    }
}
