package androidx.appcompat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elletor.videoeditor.screenrecorder.activity.SuperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdCallback;
import unnamed.AdNetwork;

/**
 * Without an ad network every interstitial request must still end in onAdClosed, so the caller's
 * flow (open the next screen, finish) goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    @Test
    public void interstitialRequestsEndClosedWithoutAdNetwork() {
        SuperActivity activity = Robolectric.buildActivity(SuperActivity.class).setup().get();
        final List<String> events = new ArrayList<>();
        AdCallback callback = new AdCallback() {
            @Override
            public void onAdFailed(AdNetwork adNetwork, String error) {
                events.add("failed");
            }

            @Override
            public void onAdClosed(AdNetwork adNetwork) {
                events.add("closed");
            }
        };
        // loading path: a loading dialog while the display preloads
        activity.loadInterstitial(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failed, closed]", events.toString());

        // back with ad: the screen finishes once the ad is closed
        activity.showInterstitialOrFinish(0);
        assertTrue(activity.isFinishing());
    }
}
