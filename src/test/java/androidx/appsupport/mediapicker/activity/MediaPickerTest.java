/*
 * Runs the media picker flow under Robolectric against an in-memory MediaStore: first the folder
 * screen, then the grid, then the result or hand-off. Each step reads the intent the previous
 * screen started and builds the next screen with it. It then waits for that screen's background
 * load to fill its items and taps cells. Results travel between screens by hand through
 * receiveResult.
 */
package androidx.appsupport.mediapicker.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {
    /** MediaStore for the test: one table per media kind, rows put in with insert(). */
    public static class MediaProvider extends ContentProvider {
        /**
         * An in-memory SQLite database (null path), which lives only as long as this provider
         * instance.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Each table holds only the columns that add() fills: path, mime type and modification
            // time.
            for (String table : new String[]{"video", "images", "audio"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, date_modified INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the Uri, as content provider inserts usually return.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(1), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Activity host;

    @Before
    public void setUp() {
        fillMediaStore();
        // Granted up front so that any storage permission check finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The test MediaStore with two videos in DCIM and two images in Pictures. */
    public static void fillMediaStore() {
        // Registers the provider under the "media" authority, so MediaStore content Uris resolve
        // to it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The date_modified values 1..4 fix the newest-first order the grids show: b before a, and
        // d before c.
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/a.mp4", "video/mp4", 1);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/b.mp4", "video/mp4", 2);
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/Pictures/c.jpg", "image/jpeg", 3);
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/Pictures/d.png", "image/png", 4);
    }

    private static void add(Uri uri, String path, String mime, long modified) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("mime_type", mime);
        values.put("date_modified", modified);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /** Starts the screen the last activity started, waits for its cells and taps the first. */
    private static <T extends MediaPickerActivity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Polls up to 300 times, 10 ms apart (about 3 s), because the items arrive from a
        // background load. Idling the main looper lets posted results land. If items stays empty,
        // the loop gives up and the asserts that follow fail.
        for (int i = 0; i < 300 && activity.items.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void tap(MediaPickerActivity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.mp_recycler);
        // Measuring and laying out at 480x800 makes the RecyclerView bind holders. Without that,
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(480, 800);
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void videoRequestListsVideosAndReturnsThePickAsOutput() throws Exception {
        // The plain Builder lists only the two DCIM videos, and the images never appear.
        new MediaPicker.Builder().setLimit(1).setMultiSelect(false).start(host, 5004);
        Intent optionIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        OptionPickerActivity folders = open(OptionPickerActivity.class, optionIntent);
        // A folder caption reads as its name followed by its item count in brackets.
        assertEquals(Arrays.asList("DCIM (2)"), folders.captions);

        tap(folders, 0);
        Intent gridIntent = shadowOf(folders).getNextStartedActivityForResult().intent;
        MediaPickerActivity grid = open(MediaPickerActivity.class, gridIntent);
        // Newest first: b.mp4 (date 2) comes before a.mp4 (date 1), so position 1 is a.mp4.
        assertEquals(Arrays.asList("/sdcard/DCIM/b.mp4", "/sdcard/DCIM/a.mp4"), grid.keys);

        tap(grid, 1);
        // With single select, one tap returns at once with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        // Feeds the grid's result back to the folder screen, which passes the paths on under
        // "output".
        shadowOf(folders).receiveResult(gridIntent, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
        assertEquals(Arrays.asList("/sdcard/DCIM/a.mp4"), shadowOf(folders).getResultIntent().getStringArrayListExtra("output"));
    }

    @Test
    public void photoRequestListsPhotosKeepsTheLimitAndHandsThePickOn() throws Exception {
        // The limit is 1 with multi-select on, and neither file is a GIF. The picks go to Activity
        // through startActivity instead of being returned as a result.
        new MediaPicker.PhotoBuilder().setLimit(1).setMultiSelect(true).setExcludeGif(true).start(host, Activity.class);
        OptionPickerActivity folders = open(OptionPickerActivity.class, shadowOf(host).getNextStartedActivity());
        tap(folders, 0);
        MediaPickerActivity grid = open(MediaPickerActivity.class, shadowOf(folders).getNextStartedActivity());
        assertEquals(Arrays.asList("/sdcard/Pictures/d.png", "/sdcard/Pictures/c.jpg"), grid.keys);

        tap(grid, 0);
        // This second tap goes past the limit, so only d.png, picked first, is kept.
        tap(grid, 1);
        grid.findViewById(R.id.mp_done).performClick();
        Intent handed = shadowOf(grid).getNextStartedActivity();
        assertEquals(Activity.class.getName(), handed.getComponent().getClassName());
        assertEquals(Arrays.asList("/sdcard/Pictures/d.png"), handed.getStringArrayListExtra("output"));
    }
}
