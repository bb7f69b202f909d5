/*
 * Checks that the app-picker screen lists an installed app that has a launcher activity. The test
 * registers a labelled package with a MAIN/LAUNCHER activity in Robolectric's package manager,
 * then starts PlaybackCaptureActivity. It polls the RecyclerView's adapter for labels because the
 * list arrives asynchronously rather than during setup.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.PlaybackAdapter;

@RunWith(RobolectricTestRunner.class)
public class PlaybackCaptureActivityTest {

    @Test
    public void listsAnInstalledLaunchableApp() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.player";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.targetSdkVersion = 30;
        // nonLocalizedLabel is the label the package manager reports for the app, and it is the
        // text the test looks for in the list.
        info.applicationInfo.nonLocalizedLabel = "Example player";
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(info.packageName, "org.example.player.Main");
        // The activity and its MAIN plus LAUNCHER filter are what make the package appear in a
        // launcher-intent query.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        PlaybackCaptureActivity activity = Robolectric.buildActivity(PlaybackCaptureActivity.class).setup().get();
        PlaybackAdapter adapter = (PlaybackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler_listView)).getAdapter();
        List<String> labels = new ArrayList<>();
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s in all. The loop
        // stops at the first round where the adapter has items, and that round copies every label,
        // so labels is filled only once.
        for (int i = 0; i < 500 && labels.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (int p = 0; p < adapter.getItemCount(); p++) labels.add(adapter.getItem(p).getLabel().toString());
        }
        // If the label is missing, the failure message shows everything that was listed.
        assertTrue(labels.toString(), labels.contains("Example player"));
    }
}
