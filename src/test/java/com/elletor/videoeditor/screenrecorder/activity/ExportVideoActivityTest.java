/*
 * Starts ExportVideoActivity under Robolectric with the extras the editor sends and checks what
 * the screen shows and what is left on disk. The extras are "out", "duration", a single "cmd" or
 * numbered "cmd0" and "cmd1", "input" with "positionUs" for a frame, or "file" for a video that is
 * already saved. setUp makes a fresh 3 s source and empties FileProvider's static root cache
 * before each test. Commands come from CommandUtil.buildConvertCommand, and waitForResult idles
 * the main looper until text_name shows an outcome. The tests cover success, failure, chained
 * steps, leaving mid-run, frame capture, sharing and a missing runner.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.CommandUtilTest.duration;
import static unnamed.CommandUtilTest.ffmpeg;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elletor.videoeditor.screenrecorder.R;
import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import unnamed.CommandUtil;
import unnamed.MediaClip;

/**
 * The export screen run as the editor starts it, on a 3 s video made with ffmpeg (testsrc, a key
 * frame each second); lengths are read back with ffprobe. Outputs sit in the app's cache folder,
 * where the editor's files go here and which the share provider covers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportVideoActivityTest {
    /**
     * The Robolectric application for the current test.
     */
    private Application app;
    /**
     * The app's cache folder; every input, intermediate file and output is created here.
     */
    private File dir;
    /**
     * Path of the 3 s source clip that setUp writes.
     */
    private String video;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache; each test has its own app folders
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        app = RuntimeEnvironment.getApplication();
        dir = app.getCacheDir();
        video = file("in.mp4");
        // A key frame every 25 frames at 25 fps, that is one per second, so cuts at whole seconds
        // start cleanly.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=25", "-f", "lavfi",
                "-i", "sine=duration=3", "-g", "25", "-pix_fmt", "yuv420p", "-y", video);
    }

    @Test
    public void trimCommandSavesTheClipAndShowsTheResult() throws Exception {
        String out = file("trim.mp4");
        // MediaClip(500, 2000) keeps 0.5 s to 2.0 s, which is the 1500 ms given as "duration".
        Intent intent = export(out).putExtra("duration", 1500L).putExtra("cmd",
                CommandUtil.buildConvertCommand(video, new MediaClip(500, 2000), true, out).getCommand());
        ExportVideoActivity activity = Robolectric.buildActivity(ExportVideoActivity.class, intent).setup().get();
        waitForResult(activity);

        assertEquals(app.getString(R.string.text_save_successful), text(activity, R.id.text_name));
        assertEquals(1.5, duration(out), 0.25);
        // The arc reaches 100 only when the command has completed.
        assertEquals(100, ((ArcProgress) activity.findViewById(R.id.arc_progress)).getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_view).getVisibility());
        // The location line is the string resource formatted with the output path.
        assertEquals(app.getString(R.string.text_location, out), text(activity, R.id.text_location));
        // The latest dialog is the one shown after saving; img_close dismisses it.
        Dialog saved = ShadowDialog.getLatestDialog();
        assertTrue(saved.isShowing());
        saved.findViewById(R.id.img_close).performClick();
        assertFalse(saved.isShowing());

        // back after the save keeps the file and opens the videos tab; nothing asks to leave
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back after a save starts MainActivity with the TAB_VIDEO action instead of asking to
        // leave.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("com.elletor.videoeditor.screenrecorder.TAB_VIDEO", main.getAction());
        assertTrue(new File(out).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failingCommandShowsTheFailureAndLeavesNoOutput() throws Exception {
        String out = file("never.mp4");
        Intent intent = export(out).putExtra("cmd",
                CommandUtil.buildConvertCommand(file("missing.mp4"), null, true, out).getCommand());
        ExportVideoActivity activity = Robolectric.buildActivity(ExportVideoActivity.class, intent).setup().get();
        waitForResult(activity);

        assertEquals(app.getString(R.string.text_save_failed), text(activity, R.id.text_name));
        assertEquals(View.GONE, activity.findViewById(R.id.share_view).getVisibility());
        assertFalse(new File(out).exists());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chainRunsInOrderAndDeletesItsIntermediateFiles() throws Exception {
        // The intermediate file is named v_tmp0 and has to be gone once the chain ends.
        String step = file("v_tmp0.mp4"), out = file("chain.mp4");
        Intent intent = export(out)
                .putExtra("cmd0", CommandUtil.buildConvertCommand(video, new MediaClip(0, 2000), true, step).getCommand())
                .putExtra("cmd1", CommandUtil.buildConvertCommand(step, new MediaClip(1000, 2000), true, out).getCommand());
        ExportVideoActivity activity = Robolectric.buildActivity(ExportVideoActivity.class, intent).setup().get();
        waitForResult(activity);

        assertEquals(app.getString(R.string.text_save_successful), text(activity, R.id.text_name));
        assertEquals(1.0, duration(out), 0.25);
        assertFalse(new File(step).exists());
    }

    @Test
    public void backWhileRunningAsksAndLeavingDeletesTheOutput() throws Exception {
        String out = file("long.mp4");
        // -re reads the 60 s source at its own rate, so the command is still running when back is
        // pressed.
        Intent intent = export(out).putExtra("cmd", new String[]{"-re", "-f", "lavfi", "-i",
                "testsrc=duration=60:size=320x240", "-y", out});
        ExportVideoActivity activity = Robolectric.buildActivity(ExportVideoActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s of wall-clock time for ffmpeg to create the output, which proves the
        // run has started.
        while (!new File(out).exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new File(out).exists());

        activity.onBackPressed();
        Dialog leave = ShadowDialog.getLatestDialog();
        assertTrue(leave.isShowing());
        ((AlertDialog) leave).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(new File(out).exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void capturedFrameIsSavedAsJpeg() throws Exception {
        // the platform's decoder is only shadowed here: it hands back the frame given to it
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // The frame is registered at the same 1,000,000 µs that is passed as "positionUs"; its
        // 32x24 size is how the saved image is recognised.
        ShadowMediaMetadataRetriever.addFrame(video, 1000000L, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        String out = file("frame.jpg");
        Intent intent = export(out).putExtra("input", video).putExtra("positionUs", 1000000L);
        ExportVideoActivity activity = Robolectric.buildActivity(ExportVideoActivity.class, intent).setup().get();
        waitForResult(activity);

        assertEquals(app.getString(R.string.text_save_successful), text(activity, R.id.text_name));
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(out));
        assertEquals(32, saved.getWidth());
        assertEquals(24, saved.getHeight());
        // A still image does not use the video player, so the player view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.player_view).getVisibility());
    }

    @Test
    public void shareButtonsSendTheSavedFileAsContentUri() throws Exception {
        // Only "file" is given and no command, so the screen shows an already saved video and goes
        // straight to sharing.
        Intent intent = new Intent(app, ExportVideoActivity.class).putExtra("file", video);
        ExportVideoActivity activity = Robolectric.buildActivity(ExportVideoActivity.class, intent).setup().get();
        waitForResult(activity);

        activity.findViewById(R.id.btn_more).performClick();
        // The started Intent is a chooser, which carries the send Intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertNull(send.getPackage());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.elletor.videoeditor.screenrecorder.fileprovider", stream.getAuthority());
        // The content Uri from the share provider still ends with the file's name.
        assertEquals("in.mp4", stream.getLastPathSegment());

        // an app that is not installed gets its toast, an installed one gets the file
        activity.findViewById(R.id.btn_facebook).performClick();
        // With no Facebook app installed, no Intent is started and only the toast appears.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_app_not_found, "FaceBook"), ShadowToast.getTextOfLatestToast());
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Main");
        // Registering a launcher activity for com.facebook.katana makes the package manager report
        // the app as installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(facebook, launcher);
        activity.findViewById(R.id.btn_facebook).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", send.getPackage());
        // The targeted send carries the same content Uri as the general share.
        assertEquals(stream, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deviceWithoutTheRunnerIsToldAndTheScreenCloses() {
        // ffmpeg.program points the runner at a file that does not exist; the finally block clears
        // it so later tests use the real runner.
        System.setProperty("ffmpeg.program", new File(dir, "no-ffmpeg").getPath());
        try {
            // "-version" is a harmless command; the test only needs the runner to be missing.
            Intent intent = export(file("none.mp4")).putExtra("cmd", new String[]{"-version"});
            ExportVideoActivity activity = Robolectric.buildActivity(ExportVideoActivity.class, intent).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Confirming the dialog closes the screen.
            assertTrue(activity.isFinishing());
        } finally {
            System.clearProperty("ffmpeg.program");
        }
    }

    private Intent export(String out) {
        // The base Intent for each export test; "out" is the file the screen saves.
        return new Intent(app, ExportVideoActivity.class).putExtra("out", out);
    }

    private String file(String name) {
        // Places a name in this test's cache folder.
        return new File(dir, name).getPath();
    }

    private static String text(ExportVideoActivity activity, int id) {
        // Returns the view's text as a String so it can be compared with resource strings.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The runner posts its callbacks to the main looper: idle it until the screen shows an outcome. */
    private static void waitForResult(ExportVideoActivity activity) throws Exception {
        // An empty text_name means the screen has no outcome yet; success and failure both fill
        // it.
        TextView name = activity.findViewById(R.id.text_name);
        // The limit is 60 s of wall-clock time, with the main looper idled every 20 ms so the
        // runner's callbacks are delivered.
        long end = System.currentTimeMillis() + 60000;
        while (name.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more pass runs any callbacks that were posted along with the outcome text, such as
        // the save dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(name.getText());
    }
}
