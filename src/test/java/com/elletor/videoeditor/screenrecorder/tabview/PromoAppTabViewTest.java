/*
 * A Robolectric test for PromoAppTabView. It writes a cached JSON app list under
 * ApiUrls.cacheKey(1002) and registers one of the two packages as an installed launcher app. It
 * then adds the tab to MainActivity's tab container and checks each row's title, the
 * open-or-install button text, and which intent each click starts.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import unnamed.ApiUrls;
import unnamed.JsonCache;

@RunWith(RobolectricTestRunner.class)
public class PromoAppTabViewTest {

    /**
     * Builds one app entry as JSON text; the values are inserted unescaped, so they must hold no
     * quotes.
     */
    private static String item(String title, String url, String pkg) {
        return "{\"icon\":\"\",\"title\":\"" + title + "\",\"url\":\"" + url + "\",\"pkg\":\"" + pkg + "\"}";
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheCachedAppsAndItsButtonOpensOrInstalls() throws Exception {
        // AsyncTask work runs inline on the calling thread, so the tab's cache read needs no
        // background wait.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bare 7 between the two entries is not an app object, and the list is expected to
        // skip it, leaving two rows.
        JsonCache.writeCache(main, "{\"status\":1,\"data\":["
                + item("Installed app", "https://example.com/a", "com.example.installed") + ",7,"
                + item("New app", "https://example.com/b", "com.example.fresh") + "]}", ApiUrls.cacheKey(1002));
        ComponentName installed = new ComponentName("com.example.installed", "com.example.installed.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Giving the package a MAIN/LAUNCHER activity makes its row offer Open and launch that
        // component.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(installed);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(installed, launcher);

        PromoAppTabView tab = new PromoAppTabView(main, false);
        ((ViewGroup) main.findViewById(R.id.tab_container)).addView(tab);
        // A short idle lets the tab bind and lay out its rows so view holders exist for positions
        // 0 and 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        RecyclerView list = (RecyclerView) tab.getChildAt(0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Installed app", text(list, 0, R.id.title));
        assertEquals(main.getString(R.string.dialog_button_open), text(list, 0, R.id.text_install));
        assertEquals("New app", text(list, 1, R.id.title));
        assertEquals(main.getString(R.string.dialog_button_install), text(list, 1, R.id.text_install));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_install).performClick();
        assertEquals(installed, shadowOf(main).getNextStartedActivity().getComponent());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_install).performClick();
        // An app that is not installed opens its url instead.
        assertEquals("https://example.com/b", shadowOf(main).getNextStartedActivity().getDataString());
        // a row opens the app's link, not the app
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("https://example.com/a", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
