/*
 * At application creation and in initAds, passes the context to calls on s, in a fixed order.
 */
package androidx.appcompat.app;

import android.content.Context;

public class AdApplication extends u {


    @Override
    public void onCreate() {
        super.onCreate();
        s.d(this);
    }

    static void initAds(Context context) {
        s.c(context);
        s.e(context);
    }
}
