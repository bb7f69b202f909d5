// Stand-in for the ad library's logger: writes to logcat.
package unnamed;

import android.util.Log;

public class AdLogger {

    public static void log(String message) {
        Log.d("AdLogger", message);
    }
}
