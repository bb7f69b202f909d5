// Stand-in for the ad library's error reporter: writes the error to logcat.
package unnamed;

import android.util.Log;
import android.view.ViewGroup;

public class AdErrorReporter {

    public static void report(AdNetwork adNetwork, ViewGroup viewGroup, String error, String tag) {
        Log.w("AdErrorReporter", adNetwork + " " + tag + ": " + error);
    }
}
