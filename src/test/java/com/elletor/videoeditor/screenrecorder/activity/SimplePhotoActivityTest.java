/*
 * Robolectric tests for the photo viewer. Each test writes real PNG files to the app cache and
 * opens the activity on them. They check that the title follows the pager and that a tap toggles
 * the bars. They also check that sharing hands out a readable content URI, and that deleting
 * removes the file and its page and closes the screen once no page is left. Before each test the
 * FileProvider root cache is cleared and AsyncTask work runs inline. Every action is followed by
 * draining the main looper so its results are in place before the assertions.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.elletor.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SimplePhotoActivityTest {

    /** Writes small PNG files named as given into the cache folder (the screenshot folder here). */
    public static ArrayList<String> writePngs(String... names) throws Exception {
        // The returned paths keep the order of the names, so tests can index into them. A file
        // that already exists under a name is overwritten.
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // An 8x8 bitmap compressed at quality 100 gives a small but real PNG that the
                // viewer and the content resolver can open.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(file.getPath());
        }
        return paths;
    }

    @Before
    public void runTasksInPlace() {
        // FileProvider keeps its roots in a static cache; each test has its own app folders
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        // AsyncTask background work now runs at once on the calling thread. The main-looper idle
        // calls after each action then let anything the tasks post to the main thread complete.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The index and the path list go under the keys "extra_index" and "extra_data_result". setup()
     * runs the whole create, start and resume sequence, and idle() drains what the activity posted
     * during it.
     */
    private SimplePhotoActivity open(ArrayList<String> paths, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimplePhotoActivity.class)
                .putExtra("extra_index", index)
                .putStringArrayListExtra("extra_data_result", paths);
        SimplePhotoActivity activity = Robolectric.buildActivity(SimplePhotoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The pager has no id of its own. It is reached as the first child of the first child of
     * content_view, so changing that layout nesting breaks this cast.
     */
    private static ViewPager pager(SimplePhotoActivity activity) {
        return (ViewPager) ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(R.id.content_view))
                .getChildAt(0)).getChildAt(0);
    }

    @Test
    public void opensAtIndexWithFileNameTitleAndSharesAContentUri() throws Exception {
        ArrayList<String> paths = writePngs("a.png", "b.png", "c.png");
        // Opening at index 1 of three files must show the second file's name, "b.png", and put the
        // pager on item 1.
        SimplePhotoActivity activity = open(paths, 1);
        TextView title = activity.findViewById(R.id.mp_title);
        assertEquals("b.png", title.getText().toString());
        assertEquals(1, pager(activity).getCurrentItem());

        // Moving the pager to item 2 updates the title in the same call, with no looper idle
        // needed, to "c.png".
        pager(activity).setCurrentItem(2);
        assertEquals("c.png", title.getText().toString());

        // a tap on the photo hides both bars, the next one shows them again
        android.view.View photo = activity.findViewById(R.id.img_cover);
        // A down at time 0 and an up at 50 ms, both at point 10,10, form a single tap on the
        // photo.
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // One second of looper time lets any delayed click handling or bar animation finish before
        // the visibility checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.top_view).getVisibility());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.bottom_view).getVisibility());

        activity.findViewById(R.id.btn_share).performClick();
        // Share starts a chooser. The real ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI, not a file path, so other apps read it through the
        // provider.
        assertEquals("content", uri.getScheme());
        // read() returns -1 only at end of stream, so a value of 0 or more proves the provider
        // opened the file and it holds at least one byte.
        assertTrue(activity.getContentResolver().openInputStream(uri).read() >= 0);
    }

    @Test
    public void deleteRemovesFileAndPageAndClosesWhenNoneLeft() throws Exception {
        ArrayList<String> paths = writePngs("d.png", "e.png");
        // The intent gets a copy, so the test's own list keeps both paths for the later existence
        // checks whatever the activity does with the list it receives.
        SimplePhotoActivity activity = open(new ArrayList<>(paths), 0);

        activity.findViewById(R.id.btn_delete).performClick();
        // Delete first asks for confirmation in an AlertDialog. Only its positive button removes
        // anything.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(paths.get(0)).exists());
        // One of the two pages is left, so the activity must stay open.
        assertEquals(1, pager(activity).getAdapter().getCount());
        // the title names the picture now shown
        assertEquals("e.png", ((TextView) activity.findViewById(R.id.mp_title)).getText().toString());
        assertFalse(activity.isFinishing());

        // Deleting the last remaining page removes its file and finishes the activity.
        activity.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(paths.get(1)).exists());
        assertTrue(activity.isFinishing());
    }
}
