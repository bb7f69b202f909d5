// Stand-in for the ad library's Application base of AdApplication.
package androidx.appcompat.app;

import android.app.Application;

public class u extends Application {
}
