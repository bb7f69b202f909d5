/*
 * Tests the main screen's screenshot tab against real PNG files with set modification times.
 * openTab launches the main screen on the photo tab and returns the tab view. names reads back the
 * grid's screenshot cells in order, and cell gives the bound view at an adapter position; the list
 * holds a header at 0 and an ad cell after the first photo. AsyncTasks run inline and the main
 * looper is advanced 100 ms at a time, so loading, refreshing and deleting finish before each
 * check. The tests cover ordering, refresh, the empty state, deleting from the viewer,
 * multi-select delete, and a screenshot posted on the event bus.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;
import com.elletor.videoeditor.screenrecorder.activity.SimplePhotoActivity;
import com.elletor.videoeditor.screenrecorder.activity.SimplePhotoActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AdBindable;
import unnamed.DefaultSegment;
import unnamed.EventBusUtils;
import unnamed.Segment;

@RunWith(RobolectricTestRunner.class)
public class MyScreenshotTabViewTest {

    /**
     * Kept so tests can pause, restart and destroy the main screen and read the activities it
     * starts.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Paths of a, b and c in write order; index 0 is the oldest file.
     */
    private ArrayList<String> paths;

    @Before
    public void writeScreenshots() throws Exception {
        // Runs every AsyncTask on the calling thread, so background loads finish within the call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        paths = SimplePhotoActivityTest.writePngs("a.png", "b.png", "c.png");
        for (int i = 0; i < paths.size(); i++) {
            // Modification times are one minute apart with a oldest, so newest-first order lists
            // c, b, a.
            new File(paths.get(i)).setLastModified(1_600_000_000_000L + i * 60_000L);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private MyScreenshotTabView openTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("com.elletor.videoeditor.screenrecorder.TAB_PHOTO");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        ViewGroup tabs = controller.get().findViewById(R.id.tab_container);
        // The tab container holds the selected tab view as its first child.
        return (MyScreenshotTabView) tabs.getChildAt(0);
    }

    private static RecyclerView grid(MyScreenshotTabView tab) {
        return tab.findViewById(R.id.recycler_listView);
    }

    /** File names of the grid's screenshot cells, header and ad cells left out. */
    private static List<String> names(MyScreenshotTabView tab) {
        List<String> names = new ArrayList<>();
        // Names are read through getArtist, which for screenshot items holds the file name.
        List<Segment> items = ((unnamed.AbstractScreenshotAdapter) grid(tab).getAdapter()).getItems();
        for (Segment item : items) {
            if (!(item instanceof DefaultSegment) && !(item instanceof AdBindable)) {
                names.add(item.getArtist());
            }
        }
        return names;
    }

    private static View cell(MyScreenshotTabView tab, int position) {
        // Needs the grid laid out; a position with no bound holder throws.
        return grid(tab).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void gridListsNewestFirstAndRefreshPutsNewFilesFirst() throws Exception {
        MyScreenshotTabView tab = openTab();
        assertEquals(Arrays.asList("c.png", "b.png", "a.png"), names(tab));
        // The grid shows three columns per row.
        assertEquals(3, ((GridLayoutManager) grid(tab).getLayoutManager()).getSpanCount());
        // Position 1 is the newest photo, right after the header.
        assertEquals("c.png", ((TextView) cell(tab, 1).findViewById(R.id.text_title)).getText().toString());

        // a file the cache does not know yet, then pull-to-refresh
        File d = new File(SimplePhotoActivityTest.writePngs("d.png").get(0));
        // A later time than all three files, so d must sort first.
        d.setLastModified(1_700_000_000_000L);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) tab.findViewById(R.id.swipe_layout)).setRefreshing(true);
        // The refreshing state is set first, as a pull gesture would, and then onRefresh is called
        // directly.
        tab.onRefresh();
        idle();
        assertEquals(Arrays.asList("d.png", "c.png", "b.png", "a.png"), names(tab));
    }

    @Test
    public void emptyFolderShowsTheEmptyView() {
        // With every file gone, the tab shows only its empty text view.
        for (String path : paths) {
            new File(path).delete();
        }
        MyScreenshotTabView tab = openTab();
        assertEquals(1, tab.getChildCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_no_screenshot),
                ((TextView) tab.getChildAt(0)).getText().toString());
    }

    @Test
    public void tapOpensViewerAndItsDeleteLeavesDiskAndGrid() {
        MyScreenshotTabView tab = openTab();
        // header, c, ad, b, a: b is the second photo
        cell(tab, 3).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SimplePhotoActivity.class.getName(), intent.getComponent().getClassName());
        // The index counts photos only, skipping the header and ad: c is 0, b is 1.
        assertEquals(1, intent.getIntExtra("extra_index", -1));

        // Main is stopped while the viewer runs; its restart and resume below make the tab reload.
        controller.pause().stop();
        SimplePhotoActivity viewer = Robolectric.buildActivity(SimplePhotoActivity.class, intent).setup().get();
        idle();
        assertEquals("b.png", ((TextView) viewer.findViewById(R.id.mp_title)).getText().toString());
        viewer.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertFalse(new File(paths.get(1)).exists());

        // Back on main, the grid reloads and b is gone.
        controller.restart().resume();
        idle();
        assertEquals(Arrays.asList("c.png", "a.png"), names(tab));
    }

    @Test
    public void longPressSelectsAndSelectionBarDeletes() {
        MyScreenshotTabView tab = openTab();
        MainActivity main = controller.get();
        // A long press on c starts selection; a plain tap on position 4, which is a, then adds it
        // to the selection.
        cell(tab, 1).performLongClick();
        idle();
        cell(tab, 4).performClick();
        idle();
        TextView title = main.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar_title);
        assertEquals("2 selected", title.getText().toString());

        ArrayList<View> delete = new ArrayList<>();
        // The delete action is found by its label anywhere in the decor view.
        main.getWindow().getDecorView().findViewsWithText(delete, main.getString(R.string.action_delete), View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();
        confirm();
        // Index 2 is c and index 0 is a; b stays untouched.
        assertFalse(new File(paths.get(2)).exists());
        assertFalse(new File(paths.get(0)).exists());
        assertTrue(new File(paths.get(1)).exists());
        assertEquals(Arrays.asList("b.png"), names(tab));
    }

    @Test
    public void postedScreenshotIsInsertedFirstAndButtonTakesAScreenshot() throws Exception {
        MyScreenshotTabView tab = openTab();
        File e = new File(SimplePhotoActivityTest.writePngs("e.png").get(0));
        // Posting a File on the event bus inserts it at the top without a reload.
        EventBusUtils.post(e);
        idle();
        assertEquals(Arrays.asList("e.png", "c.png", "b.png", "a.png"), names(tab));
        // With the header at 0 and e at 1, the ad cell sits at 2, after the first photo.
        assertTrue(grid(tab).getAdapter() != null
                && ((unnamed.AbstractScreenshotAdapter) grid(tab).getAdapter()).getItem(2) instanceof AdBindable);

        // The tab's own button starts the screenshot activity with the take-screenshot action.
        tab.findViewById(R.id.btn_screenshot).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.elletor.videoeditor.screenrecorder.activity.ScreenshotActivity", intent.getComponent().getClassName());
        assertEquals("com.elletor.videoeditor.screenrecorder.TAKE_SCREENSHOT", intent.getAction());
        controller.pause().stop().destroy();
    }
}
