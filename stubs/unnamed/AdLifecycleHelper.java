// Stand-in for the ad library's lifecycle helper type (AdActivity declares a field of it that is
// never set).
package unnamed;

import android.os.Bundle;

public interface AdLifecycleHelper {

    void onDestroy();

    void onPause();

    void onResume();

    void onRestore(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);
}
