/*
 * Checks how the cached remote configuration is parsed into a layout profile, and what the main
 * screen shows from it. Each test writes a JSON body into the JSON cache under the key for config
 * request 1001. It then either parses that body through MainActivity.getLayoutProfile or starts
 * MainActivity, which reads the same cache. The fixture fills the app settings block and three
 * promo blocks and has no photo promo.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.elletor.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ApiUrls;
import unnamed.JsonCache;
import unnamed.LayoutProfile;

@RunWith(RobolectricTestRunner.class)
public class LayoutProfileTest {

    /**
     * The fixture leaves out promo_ttl and enabled so their defaults show through, and has no
     * promo_photo block.
     */
    static final String CONFIG = "{\"status\":1,\"data\":{"
            + "\"app\":{\"request_ttl\":5000,\"force_update\":true,\"version_code\":12,\"pkg\":\"com.example.app\","
            + "\"title\":\"Update\",\"message\":\"Please update\",\"url\":\"https://example.com/u\"},"
            + "\"promo_launch\":{\"title\":\"Launch app\",\"body\":\"Try it\",\"url\":\"https://example.com/l\",\"pkg\":\"com.example.launch\"},"
            + "\"promo_exit\":{\"title\":\"Exit app\",\"pkg\":\"com.example.exit\"},"
            + "\"promo_video\":{\"title\":\"Video app\",\"pkg\":\"com.example.video\"}}}";

    /** Stores a config body where MainActivity's config request keeps its last answer. */
    static void cacheConfig(String body) {
        Application app = RuntimeEnvironment.getApplication();
        // Writing to this key again replaces the body the profile is parsed from, which the
        // status-0 check relies on.
        JsonCache.writeCache(app, body, ApiUrls.cacheKey(1001));
    }

    @Test
    public void cachedConfigParsesIntoItsBlocks() {
        cacheConfig(CONFIG);
        LayoutProfile profile = MainActivity.getLayoutProfile(RuntimeEnvironment.getApplication(), true);
        assertEquals("Launch app", profile.getLaunchPromo().getTitle());
        assertEquals("https://example.com/l", profile.getLaunchPromo().getLink());
        assertEquals("com.example.exit", profile.getExitPromo().getPackageName());
        assertEquals("Video app", profile.getVideoPromo().getTitle());
        // Without a promo_photo block the getter gives null, not an empty promo.
        assertNull(profile.getPhotoPromo());
        // app settings by position: request_ttl, promo_ttl (default), force_update, version_code, pkg, title, message, url
        assertEquals(5000, profile.getSettings().getRequestTtl());
        // The fixture has no promo_ttl, so this value is the parser's default.
        assertEquals(1800000, profile.getSettings().getPromoTtl());
        assertTrue(profile.getSettings().isForceUpdate());
        assertEquals(12, profile.getSettings().getVersionCode());
        assertEquals("com.example.app", profile.getSettings().getPackageName());
        assertEquals("Update", profile.getSettings().getTitle());
        assertEquals("Please update", profile.getSettings().getMessage());
        assertEquals("https://example.com/u", profile.getSettings().getUrl());
        // The app block has no enabled field, so it parses as false.
        assertFalse(profile.getSettings().isEnabled());

        // a body whose status is not 1 gives an empty profile; with no network answer (the
        // server address is a hidden string) a full read falls back to the same cache
        cacheConfig("{\"status\":0,\"data\":{\"promo_launch\":{\"title\":\"x\"}}}");
        assertNull(MainActivity.getLayoutProfile(RuntimeEnvironment.getApplication(), false).getLaunchPromo());
    }

    @Test
    public void launchShowsThePromoOrTheForcedPurchase() {
        cacheConfig(CONFIG);
        // setup() takes the activity through create, start and resume. By then it has read the
        // cached config and shown the launch promo dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertEquals("Launch app", ((TextView) promo.findViewById(R.id.text_title)).getText().toString());
        // Clicking the close icon dismisses the promo dialog.
        promo.findViewById(R.id.img_close).performClick();
        assertFalse(promo.isShowing());

        // Inserting force_purchase true into the app block makes the next launch show the purchase
        // dialog instead of the promo; that dialog is recognised by its premium button.
        cacheConfig(CONFIG.replace("\"request_ttl\"", "\"force_purchase\":true,\"request_ttl\""));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_get_premium) != null);
    }
}
