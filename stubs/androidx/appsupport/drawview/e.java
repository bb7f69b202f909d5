// Stand-in for the draw view library's touch listener (library not served; callers use its obfuscated
// name): DrawView hands it every touch event after drawing with it.
package androidx.appsupport.drawview;

import android.view.MotionEvent;
import android.view.View;

public interface e {
    boolean onTouch(View view, MotionEvent event);
}
