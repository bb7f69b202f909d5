// Stand-in for the ad library's default ad display (see BaseAdDisplay).
package unnamed;

import android.app.Activity;

public class DefaultAdDisplay extends BaseAdDisplay {

    public DefaultAdDisplay(Activity activity) {
    }
}
