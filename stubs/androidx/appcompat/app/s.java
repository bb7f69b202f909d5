// Stand-in for the ad library's SDK bootstrap (process init d, per-activity init c/e, release g):
// there are no ad SDKs to start.
package androidx.appcompat.app;

import android.app.Application;
import android.content.Context;

class s {

    static void d(Application application) {
    }

    static void c(Context context) {
    }

    static void e(Context context) {
    }

    static void g() {
    }
}
