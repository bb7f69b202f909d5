// Stand-in for the ad library's ad unit check: nothing to check without ad units.
package unnamed;

import android.app.Activity;

public class AdUnitValidator {

    public static void validate(Activity activity) {
    }
}
