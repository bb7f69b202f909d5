// Stand-in for the ad library's debug preference flag: off.
package unnamed;

import android.content.Context;

public class PreferenceFlags {

    public static boolean isDebugActive(Context context) {
        return false;
    }
}
