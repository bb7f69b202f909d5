/*
 * Robolectric tests for the videos tab of MainActivity. They write small fake video files into the
 * SMARTRecorder/Video folder and register durations and sizes for them with
 * ShadowMediaMetadataRetriever. Each test opens the tab and checks the list, the ItagMetadataDb
 * cache, row actions, rename, delete, multi-selection and event-bus updates. openTab waits for the
 * tab's background load, while names, row and chooseMenu read the adapter, the laid-out rows and
 * the popup menu back. FileProvider's static root cache is reset before each test so content Uris
 * resolve against the current test's folder.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AdBindable;
import unnamed.DefaultSegment;
import unnamed.EventBusUtils;
import unnamed.ItagMetadataDb;
import unnamed.PremiumPreferences;
import unnamed.ScheduledSegment;
import unnamed.StorageDirs;
import unnamed.TimeRange;

/**
 * A tall screen (w480dp-h1200dp) keeps the few test rows laid out at once, since row only searches
 * the RecyclerView's current children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class MyVideoTabViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder every video call writes into; cached keeps only the metadata rows whose paths lie
     * under it.
     */
    private final File folder = StorageDirs.getNamedStorageDir(app, "SMARTRecorder/Video");
    /**
     * Set by openTab and used to resolve menu titles and to inspect the activities a click starts.
     */
    private MainActivity main;

    @Before
    public void forgetEarlierTestsFolders() {
        // FileProvider keeps an authority's roots for the whole process; each test has its own cache folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** A small file with the metadata a 160x120 clip of the given length reports. */
    private File video(String name, long modified, String durationMs) throws Exception {
        File file = new File(folder, name);
        // Eight bytes per file, so each shared or opened Uri below reports size 8.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Modification times set the list order: the expected lists put later times first.
        file.setLastModified(modified);
        // The shadow retriever answers these values for this path; a duration of "0" leaves a file
        // out of the list, as broken.mp4 shows.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        return file;
    }

    /**
     * Polls up to 500 times with a 10 ms sleep and a main-looper idle each round, so background
     * work can post its results; asserts the condition at the end so a timeout fails the test.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The main screen on its videos tab, once the tab's load has ended. */
    private MyVideoTabView openTab() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no action, the videos tab is the first child of the tab container.
        MyVideoTabView tab = (MyVideoTabView) ((ViewGroup) main.findViewById(R.id.tab_container)).getChildAt(0);
        // While loading, the tab's first child is a ProgressBar; the load is over once any other
        // child has replaced it.
        waitUntil(() -> tab.getChildCount() > 0 && !(tab.getChildAt(0) instanceof ProgressBar));
        return tab;
    }

    private static RecyclerView list(MyVideoTabView tab) {
        return tab.findViewById(R.id.recycler_listView);
    }

    /** Names of the video rows in list order (header and ad rows left out). */
    private static List<String> names(MyVideoTabView tab) {
        List<String> names = new ArrayList<>();
        // Adapter items mix DefaultSegment, AdBindable and ScheduledSegment entries; only the
        // ScheduledSegment rows are named here.
        for (Object item : ((unnamed.AbstractVideoAdapter) list(tab).getAdapter()).getItems()) {
            if (!(item instanceof DefaultSegment) && !(item instanceof AdBindable)) {
                names.add(((ScheduledSegment) item).getName());
            }
        }
        return names;
    }

    /** The shown row of the video with this name, once the list has settled. */
    private static View row(MyVideoTabView tab, String name) {
        // Idling a full second lets pending layout and item animations finish so the
        // RecyclerView's children match the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = list(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text_title);
            // Rows without a title view are skipped by the null check.
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Opens the row's popup menu and picks the item with this title. */
    private void chooseMenu(View row, int title) {
        row.findViewById(R.id.img_more_handle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup menu sits in a window of its own, so its ListView is searched for under the
        // last root view the window manager added.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = findList(roots.get(roots.size() - 1));
        for (int i = 0; i < menu.getCount(); i++) {
            // Menu entries are matched on their displayed text, String.valueOf of the adapter
            // item, against the resolved string resource.
            if (main.getString(title).equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    /**
     * Depth-first search for the first ListView at or under view; returns null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The cached rows of this test's folder, newest first. */
    private List<ScheduledSegment> cached() {
        List<ScheduledSegment> rows = new ArrayList<>();
        // Null for both arguments loads every cached row; the prefix check adds a slash so a
        // sibling folder whose name starts the same way is not matched.
        for (ScheduledSegment row : ItagMetadataDb.getInstance(app).loadVideoFiles(null, null)) {
            if (row.getPath().startsWith(folder.getPath() + "/")) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Name and size of the file behind a shared or opened content Uri, asked of the app's provider. */
    private String describe(Uri uri) {
        // Shared and opened files must go out as content Uris, not file paths.
        assertEquals("content", uri.getScheme());
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Both columns come from the provider's answer; for the 8-byte clip.mp4 this gives
            // "clip.mp4 8".
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    + " " + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    @Test
    public void emptyFolderShowsEmptyViewThenTapListsVideosNewestFirst() throws Exception {
        MyVideoTabView tab = openTab();
        TextView empty = (TextView) tab.getChildAt(0);
        assertEquals(main.getString(R.string.text_no_video), empty.getText().toString());

        video("old.mp4", 1_000_000L, "1000");
        video("new.MKV", 3_000_000L, "3000");
        video("mid.mov", 2_000_000L, "2000");
        // broken.mp4 is the newest file yet its zero duration keeps it out of the list, and
        // notes.txt is not a video.
        video("broken.mp4", 4_000_000L, "0");
        Files.write(new File(folder, "notes.txt").toPath(), new byte[1]);
        // Tapping the empty view starts a new load of the folder.
        empty.performClick();
        waitUntil(() -> list(tab) != null);

        // The .MKV file is listed despite its upper-case extension, and the order runs 3,000,000,
        // 2,000,000 then 1,000,000 ms.
        assertEquals(Arrays.asList("new.MKV", "mid.mov", "old.mp4"), names(tab));
        View row = row(tab, "mid.mov");
        assertEquals("160x120", ((TextView) row.findViewById(R.id.text_resolution)).getText().toString());
        // the rows are cached in the metadata db, newest first, with duration and resolution
        List<ScheduledSegment> cached = cached();
        assertEquals(new File(folder, "new.MKV").getPath(), cached.get(0).getPath());
        // Index 1 is mid.mov, stored with its 2000 ms duration and 160x120 size.
        assertEquals(2000L, cached.get(1).getDuration());
        assertEquals("160x120", cached.get(1).getDescription());

        // pull to refresh: a file deleted meanwhile leaves the list and the cache, a new one comes on top
        assertTrue(new File(folder, "old.mp4").delete());
        video("newest.mp4", 5_000_000L, "1000");
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipe_layout);
        // The layout is marked refreshing by hand before onRefresh, because the wait below ends
        // only when refreshing is turned off again.
        swipe.setRefreshing(true);
        tab.onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(Arrays.asList("newest.mp4", "new.MKV", "mid.mov"), names(tab));
        // Three rows remain cached, newest.mp4, new.MKV and mid.mov, so old.mp4 left the cache as
        // well.
        assertEquals(3, cached().size());
    }

    @Test
    public void metadataDbOpensANewerFileAndReadsBackTheListedPathsAsSaved() throws Exception {
        // a database file left by a newer version is made anew
        ReflectionHelpers.setStaticField(ItagMetadataDb.class, "instance", null);
        SQLiteDatabase newer = app.openOrCreateDatabase("itag_metadata.db", 0, null);
        // The file's stored version is set to 4 before the helper opens it.
        newer.setVersion(4);
        newer.close();
        ItagMetadataDb db = ItagMetadataDb.getInstance(app);
        File quoted = video("it's.mp4", 2_000_000L, "1000"), other = video("other.mp4", 1_000_000L, "1000");
        // Both files are saved to the cache, then only the quoted path is asked for.
        db.saveVideoFiles(Arrays.asList(new ScheduledSegment(quoted.getPath(), quoted.getName(), 8, 2_000_000L),
                new ScheduledSegment(other.getPath(), other.getName(), 8, 1_000_000L)));
        // the apostrophe is kept, and an unlisted row stays out after the listed one is found
        List<String> removed = new ArrayList<>();
        // A mutable ArrayList is passed for the wanted paths rather than the fixed-size
        // Arrays.asList view; removed collects dropped paths and must stay empty.
        List<ScheduledSegment> rows = db.loadVideoFiles(new ArrayList<>(Arrays.asList(quoted.getPath())), removed);
        assertEquals(1, rows.size());
        assertEquals(quoted.getPath(), rows.get(0).getPath());
        assertTrue(removed.isEmpty());
    }

    @Test
    public void rowActionsPlayShareOpenWithAndEdit() throws Exception {
        File clip = video("clip.mp4", 1_000_000L, "1000");
        MyVideoTabView tab = openTab();

        // A plain tap on a row opens SimpleVideoActivity with the file path under
        // extra_data_result.
        row(tab, "clip.mp4").performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("com.elletor.videoeditor.screenrecorder.activity.SimpleVideoActivity", play.getComponent().getClassName());
        assertEquals(clip.getPath(), play.getStringExtra("extra_data_result"));

        row(tab, "clip.mp4").findViewById(R.id.img_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing goes through a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The read-grant flag lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("clip.mp4 8", describe(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        chooseMenu(row(tab, "clip.mp4"), R.string.text_menu_open_with);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("clip.mp4 8", describe(view.getData()));

        chooseMenu(row(tab, "clip.mp4"), R.string.text_menu_edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("com.elletor.videoeditor.screenrecorder.activity.EditVideoActivity", edit.getComponent().getClassName());
        assertEquals(clip.getPath(), edit.getStringExtra("extra_data_result"));
    }

    @Test
    public void renameAndDeleteChangeFolderAndList() throws Exception {
        video("a.mp4", 1_000_000L, "1000");
        File b = video("b.mp4", 2_000_000L, "1000");
        MyVideoTabView tab = openTab();

        // renaming to a name that exists is refused
        chooseMenu(row(tab, "b.mp4"), R.string.text_menu_rename);
        // The rename dialog is the newest dialog; a name is typed into edit_text and btn_process
        // submits it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("a.mp4");
        dialog.findViewById(R.id.btn_process).performClick();
        // b.mp4 still exists, so the clash with a.mp4 was refused.
        assertTrue(b.exists());

        chooseMenu(row(tab, "b.mp4"), R.string.text_menu_rename);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("it's mine.mp4");
        // A name with an apostrophe and a space is accepted both on disk and in the list.
        dialog.findViewById(R.id.btn_process).performClick();
        assertFalse(dialog.isShowing());
        File renamed = new File(folder, "it's mine.mp4");
        assertTrue(renamed.exists());
        assertFalse(b.exists());
        // The renamed file stays on top, ahead of the older a.mp4.
        assertEquals(Arrays.asList("it's mine.mp4", "a.mp4"), names(tab));
        assertNotNull(row(tab, "it's mine.mp4"));

        chooseMenu(row(tab, "it's mine.mp4"), R.string.action_delete);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled rather than asserted at once, giving the delete time to finish between looper
        // idles.
        waitUntil(() -> !renamed.exists());
        assertEquals(Arrays.asList("a.mp4"), names(tab));
        assertEquals(1, cached().size());
    }

    @Test
    public void longPressSelectsAndTheSelectionBarSharesAndDeletes() throws Exception {
        File a = video("a.mp4", 1_000_000L, "1000");
        File b = video("b.mp4", 2_000_000L, "1000");
        File c = video("c.mp4", 3_000_000L, "1000");
        MyVideoTabView tab = openTab();

        // A long press starts selection with a.mp4; a plain tap then adds c.mp4, giving two
        // selected.
        row(tab, "a.mp4").performLongClick();
        row(tab, "c.mp4").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View bar = main.getWindow().getDecorView();
        // The selection count is shown as the action bar title in the window's decor view.
        TextView title = bar.findViewById(androidx.appcompat.R.id.action_bar_title);
        assertEquals("2 selected", title.getText().toString());
        // During selection, even the unselected b.mp4 row shows its checkbox.
        assertEquals(View.VISIBLE, row(tab, "b.mp4").findViewById(R.id.mp_checkbox).getVisibility());

        bar.findViewById(R.id.action_share).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The first Uri is a.mp4, the row selected first.
        assertEquals("a.mp4 8", describe(uris.get(0)));

        bar.findViewById(R.id.action_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !a.exists() && !c.exists());
        assertTrue(b.exists());
        assertEquals(Arrays.asList("b.mp4"), names(tab));
        // Once the selected files are deleted the count drops to 0 selected.
        assertEquals("0 selected", title.getText().toString());
    }

    @Test
    public void newRecordingPostedAsFileGoesOnTopAndRecorderEventsSwitchButtons() throws Exception {
        // Premium is on, so the new recording goes straight on top; the next test shows where it
        // lands without premium.
        PremiumPreferences.setPremium(app, true);
        video("old.mp4", 1_000_000L, "1000");
        MyVideoTabView tab = openTab();

        File recording = video("recording.mp4", 2_000_000L, "5000");
        // Checked right after posting with no looper idle, so the list and cache are already
        // updated when post returns.
        EventBusUtils.post(recording);
        assertEquals(Arrays.asList("recording.mp4", "old.mp4"), names(tab));
        assertEquals(recording.getPath(), cached().get(0).getPath());

        View record = tab.findViewById(R.id.btn_record);
        View stop = tab.findViewById(R.id.btn_stop);
        // A TimeRange starting 5 s ago hides record and shows stop; TimeRange(0, 0) switches the
        // two buttons back.
        EventBusUtils.post(new TimeRange(System.currentTimeMillis() - 5000, 0));
        assertEquals(View.GONE, record.getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        EventBusUtils.post(new TimeRange(0, 0));
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());

        record.performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        // The record button starts an activity with the START_RECORDER action.
        assertEquals("com.elletor.videoeditor.screenrecorder.START_RECORDER", start.getAction());
    }

    @Test
    public void newRecordingGoesBelowTheAdRowForNonPremiumUsers() throws Exception {
        video("old.mp4", 1_000_000L, "1000");
        MyVideoTabView tab = openTab();
        EventBusUtils.post(video("recording.mp4", 2_000_000L, "5000"));
        List<?> items = ((unnamed.AbstractVideoAdapter) list(tab).getAdapter()).getItems();
        // Index 0 is the header, index 1 the ad row, and the new recording comes right after it.
        assertTrue(items.get(1) instanceof AdBindable);
        assertEquals("recording.mp4", ((ScheduledSegment) items.get(2)).getName());
        assertEquals(Arrays.asList("recording.mp4", "old.mp4"), names(tab));
    }
}
