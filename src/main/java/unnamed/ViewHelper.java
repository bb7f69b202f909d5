/*
 * Asks ViewCompat whether the view has been laid out since it was last attached.
 */
package unnamed;

import android.view.View;

import androidx.core.view.ViewCompat;

public class ViewHelper {

    public static boolean isLaidOut(View view) {
        return ViewCompat.isLaidOut(view);
    }
}
