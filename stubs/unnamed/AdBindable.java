// Stand-in for the ad library's ad list item (also named q3): an item that binds an ad into its
// row and takes the full row of a grid.
package unnamed;

import android.view.ViewGroup;

public interface AdBindable {

    void bindAd(ViewGroup container, int position);
}
