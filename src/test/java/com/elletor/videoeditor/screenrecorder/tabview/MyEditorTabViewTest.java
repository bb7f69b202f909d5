/*
 * Runs the editor tab's two pick flows against a media store filled by a shared fixture. The main
 * screen opens on the editor tab, a button opens the folder picker, a tap there opens the media
 * grid, and the chosen file reaches the editor screen's intent. Robolectric only records started
 * activities, so each screen is built by hand from the intent the previous one started. Loading is
 * not done by the time setup returns, so the helpers poll with short real sleeps while idling the
 * main looper.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appsupport.mediapicker.activity.MediaPickerTest;
import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.CustomMediaPickerActivity;
import com.elletor.videoeditor.screenrecorder.activity.CustomOptionPickerActivity;
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyEditorTabViewTest {
    /**
     * Main screen with the editor tab selected, made fresh for each test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        MediaPickerTest.fillMediaStore();
        // Storage read and write are granted so the pickers can query the filled media store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.tab_editor);
        waitFor(main, R.id.btn_edit_video);
    }

    /**
     * Polls up to 300 times, about 3 seconds in all, sleeping on the test thread and idling the
     * main looper each round. It returns quietly on timeout, so the caller's next lookup is what
     * fails.
     */
    private static void waitFor(Activity activity, int id) throws InterruptedException {
        for (int i = 0; i < 300 && activity.findViewById(id) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the picker screen the intent names, waits for its cells and taps the one at position. */
    private static <T extends Activity> T tap(Class<T> screen, Intent intent, int position, int count) throws InterruptedException {
        // The intent must name the expected screen before that screen is built from it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.mp_recycler);
        // Uses the same polling limit as waitFor, waiting until the adapter reports items.
        for (int i = 0; i < 300 && recycler.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, recycler.getAdapter().getItemCount());
        // A RecyclerView creates view holders only after measure and layout; at 480 by 800 px the
        // tapped positions get bound.
        recycler.measure(480, 800);
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        return activity;
    }

    @Test
    public void editVideoPicksOneVideoIntoTheVideoEditor() throws Exception {
        // The promo video view stays hidden in this setup.
        assertEquals(View.GONE, main.findViewById(R.id.promo_video_view).getVisibility());
        main.findViewById(R.id.btn_edit_video).performClick();
        // folders: "all videos" and DCIM; the grid of all videos, newest first
        Activity folders = tap(CustomOptionPickerActivity.class, shadowOf(main).getNextStartedActivity(), 0, 2);
        // A video pick starts the editor on the tap itself, with no done button.
        Activity grid = tap(CustomMediaPickerActivity.class, shadowOf(folders).getNextStartedActivity(), 1, 2);
        Intent editor = shadowOf(grid).getNextStartedActivity();
        assertEquals("com.elletor.videoeditor.screenrecorder.activity.EditVideoActivity", editor.getComponent().getClassName());
        // The chosen path arrives as the "output" string list with a single entry.
        assertEquals(Arrays.asList("/sdcard/DCIM/a.mp4"), editor.getStringArrayListExtra("output"));
    }

    @Test
    public void editPhotoPicksOnePhotoIntoThePhotoEditor() throws Exception {
        main.findViewById(R.id.btn_edit_photo).performClick();
        // For photos, the folder at position 1 is used.
        Activity folders = tap(CustomOptionPickerActivity.class, shadowOf(main).getNextStartedActivity(), 1, 2);
        Activity grid = tap(CustomMediaPickerActivity.class, shadowOf(folders).getNextStartedActivity(), 0, 2);
        // A photo pick needs the done button before the editor starts.
        grid.findViewById(R.id.mp_done).performClick();
        Intent editor = shadowOf(grid).getNextStartedActivity();
        assertEquals("com.elletor.videoeditor.screenrecorder.activity.EditPhotoActivity", editor.getComponent().getClassName());
        assertEquals(Arrays.asList("/sdcard/Pictures/d.png"), editor.getStringArrayListExtra("output"));
    }
}
