/*
 * Drives EditVideoActivity under Robolectric through its tools (trim, cut middle, crop, rotate,
 * speed, music, capture and concat) on clips that ffmpeg makes in the app's cache folder. video()
 * writes each clip and registers its width, height, rotation and duration with the shadow metadata
 * retriever, so it must run before open() is called on that path. open() starts the editor and
 * waits until its tool panel is filled. Each test then clicks as a user would, takes the Intent
 * that the process button starts, runs its "cmd" array through run() and checks the output's
 * length or size with ffprobe. idle() gives real time to work off the main thread as well as
 * advancing the main looper.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.CommandUtilTest.duration;
import static unnamed.CommandUtilTest.ffmpeg;
import static unnamed.CommandUtilTest.probe;
import static unnamed.CommandUtilTest.size;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appsupport.cropimage.CropOverlayView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.appsupport.mediatimeline.TimelineVideoSeekBar;
import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.ffview.ConcatPanel;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.FFmpegManager;
import unnamed.ProgressAdapter;

/**
 * The editor driven as a user would, on 3 s and 2 s videos made with ffmpeg (testsrc 320x240, a key
 * frame each second, sine audio): each tool's process click starts ExportVideoActivity with its
 * command, which is then run through the ffmpeg runner and checked with ffprobe. Robolectric's
 * media retriever knows nothing of the files, so their metadata is handed to it from ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp")
public class EditVideoActivityTest {
    /**
     * The Robolectric application, set before each test; its cache folder holds every generated
     * clip and output.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front, so the editor gets past its permission check
        // and open() can see the tool panel appear.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void trimAndCutMiddleExportTheChosenParts() throws Exception {
        EditVideoActivity activity = open(video("in.mp4", 3, 0));
        TimelineVideoSeekBar timeline = activity.findViewById(R.id.video_seek_bar);

        // Selects 0.5 s to 2.0 s of the 3 s clip, so the export should report 1500 ms (within 50)
        // and produce about 1.5 s of video.
        timeline.setTimeMs(500, 2000, true);
        idle(500);
        activity.findViewById(R.id.btn_process).performClick();
        Intent export = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportVideoActivity.class.getName(), export.getComponent().getClassName());
        assertEquals(1500, export.getLongExtra("duration", 0), 50);
        String trimmed = export.getStringExtra("out");
        // The command's last argument is its output file, and it must match the "out" extra that
        // the export screen writes to.
        assertEquals(trimmed, last(export.getStringArrayExtra("cmd")));
        run(export.getStringArrayExtra("cmd"));
        assertEquals(1.5, duration(trimmed), 0.25);

        // the trim range is a change: switching tools asks first
        activity.findViewById(R.drawable.ic_action_cut_middle).performClick();
        // The trim range counts as an unsaved change, so the click opens a confirmation; the
        // positive button accepts switching tools.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // Cutting 1.0 s to 2.0 s out of 3 s leaves 2 s, which is checked after the export.
        timeline.setTimeMs(1000, 2000, true);
        idle(500);
        // btn_set commits the chosen range; processing before this click would not include the
        // cut.
        activity.findViewById(R.id.btn_set).performClick();
        idle(500);
        // the cut range is painted in a colour that the window behind it does not have
        TypedArray window = activity.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        // segmentPaint is private and is read by reflection; getColor falls back to 0 when the
        // theme gives no colour.
        assertNotEquals(window.getColor(0, 0), ((Paint) ReflectionHelpers.getField(timeline, "segmentPaint")).getColor());
        activity.findViewById(R.id.btn_process).performClick();
        export = shadowOf(activity).getNextStartedActivity();
        run(export.getStringArrayExtra("cmd"));
        assertEquals(2.0, duration(export.getStringExtra("out")), 0.25);

        activity.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // On leaving with changes, the negative button is the one that lets the editor finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportLeftWithoutAFileIsNoSuccessForTheCaller() throws Exception {
        // forOutput = true means the editor was opened for a caller that expects a file back.
        EditVideoActivity activity = open(video("asked.mp4", 2, 0), true);
        ((TimelineVideoSeekBar) activity.findViewById(R.id.video_seek_bar)).setTimeMs(500, 1500, true);
        idle(500);
        activity.findViewById(R.id.btn_process).performClick();
        // the export screen, left by the user, answers without a file
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void cropAndRotateChangeTheFrameOfARotatedVideo() throws Exception {
        // stored 320x240 with a quarter turn: shown, cropped and rotated as 240x320
        EditVideoActivity activity = open(video("portrait.mp4", 3, 90));
        // the player shows the picture in its 3:4 shape, as it does once the first frame is decoded
        View picture = activity.findViewById(R.id.exo_content_frame);
        ((AspectRatioFrameLayout) picture).setAspectRatio(3 / 4f);
        // Gives the layout a pass at the new 0.75 width-to-height ratio before the crop overlay
        // measures the picture.
        idle(100);
        activity.findViewById(R.drawable.ic_crop_black_24dp).performClick();
        idle(100);
        // a window laid over the whole shown picture is the whole frame; over its left half, half the width
        CropOverlayView overlay = activity.findViewById(R.id.crop_overlay_view);
        // at is the picture's position in the window and origin is the overlay's; their difference
        // places the picture in overlay coordinates.
        int[] at = new int[2], origin = new int[2];
        picture.getLocationInWindow(at);
        overlay.getLocationInWindow(origin);
        // For example, a picture at (40, 100) under an overlay at (0, 60) gives a rect that starts
        // at (40, 40) and spans the picture's width and height.
        RectF shown = new RectF(at[0] - origin[0], at[1] - origin[1], at[0] - origin[0] + picture.getWidth(), at[1] - origin[1] + picture.getHeight());
        overlay.setCropWindowRect(shown);
        activity.findViewById(R.id.btn_process).performClick();
        // A window that covers the whole picture is no crop at all, so only a toast appears and no
        // export starts.
        assertEquals("No crop", ShadowToast.getTextOfLatestToast());
        // The left half of a 240x320 shown frame is 120 wide and 320 high, which matches the size
        // checked after the export.
        overlay.setCropWindowRect(new RectF(shown.left, shown.top, shown.centerX(), shown.bottom));
        activity.findViewById(R.id.btn_process).performClick();
        Intent export = shadowOf(activity).getNextStartedActivity();
        run(export.getStringArrayExtra("cmd"));
        assertArrayEquals(new int[]{120, 320}, size(export.getStringExtra("out")));

        activity.findViewById(R.drawable.ic_rotate_90_degrees_ccw_black_24dp).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // A right turn of the 240x320 shown frame gives 320x240.
        activity.findViewById(R.id.btn_rotate_right).performClick();
        activity.findViewById(R.id.btn_process).performClick();
        export = shadowOf(activity).getNextStartedActivity();
        run(export.getStringArrayExtra("cmd"));
        assertArrayEquals(new int[]{320, 240}, size(export.getStringExtra("out")));

        // twice the speed: half the length
        activity.findViewById(R.drawable.ic_slow_motion_video_black_24dp).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(6);
        idle(100);
        activity.findViewById(R.id.btn_process).performClick();
        export = shadowOf(activity).getNextStartedActivity();
        run(export.getStringArrayExtra("cmd"));
        assertEquals(1.5, duration(export.getStringExtra("out")), 0.25);
    }

    @Test
    public void musicLongerThanTheVideoReplacesItsSoundForTheVideoLength() throws Exception {
        EditVideoActivity activity = open(video("clip.mp4", 3, 0));
        String music = new File(app.getCacheDir(), "music.mp3").getPath();
        // A 6 s tone, twice the clip's length, so the export has to cut the song to the video.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=300:duration=6", "-y", music);
        // Robolectric's media player has no information about the file, so its 6000 ms duration is
        // registered by hand; the 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(6000, 0));

        activity.findViewById(R.drawable.ic_action_concat_audio).performClick();
        idle(100);
        activity.findViewById(R.id.btn_add_music).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The picker answers with an "output" list of paths; here it holds the one song.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("output", new ArrayList<>(Arrays.asList(music))));
        idle(500);
        // the song's range timeline shows; the whole song is kept
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.audio_seek).getWidth() > 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        activity.findViewById(R.id.btn_process).performClick();
        Intent export = shadowOf(activity).getNextStartedActivity();
        // The song's path must appear among the command's arguments; the 3.0 s result shows that
        // the video's length, not the song's, wins.
        assertTrue(Arrays.asList(export.getStringArrayExtra("cmd")).contains(music));
        run(export.getStringArrayExtra("cmd"));
        assertEquals(3.0, duration(export.getStringExtra("out")), 0.25);

        // capture: the frame at the timeline position goes to the export screen
        activity.findViewById(R.drawable.ic_camera_enhance_black_24dp).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        ((TimelineVideoSeekBar) activity.findViewById(R.id.video_seek_bar)).setPositionMs(1000);
        activity.findViewById(R.id.btn_process).performClick();
        export = shadowOf(activity).getNextStartedActivity();
        assertEquals(1000000L, export.getLongExtra("positionUs", 0));
        assertEquals("clip.mp4", new File(export.getStringExtra("input")).getName());
        assertTrue(export.getStringExtra("out").endsWith(".jpg"));
    }

    @Test
    public void concatOfTwoClipsGivesTheSummedLength() throws Exception {
        EditVideoActivity activity = open(video("first.mp4", 3, 0));
        String second = video("second.mp4", 2, 0);
        activity.findViewById(R.drawable.ic_action_concat_video).performClick();
        idle(100);
        RecyclerView clips = activity.findViewById(R.id.recycler_listView);
        // the last tile adds a clip through the picker
        clips.getChildAt(2).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("output", new ArrayList<>(Arrays.asList(second))));
        // Adding the clip is asynchronous: this polls up to 200 times with idle(50) until the list
        // holds four items.
        for (int i = 0; i < 200 && clips.getAdapter().getItemCount() < 4; i++) {
            idle(50);
        }
        assertEquals(4, clips.getAdapter().getItemCount());

        activity.findViewById(R.id.btn_process).performClick();
        Intent export = shadowOf(activity).getNextStartedActivity();
        // The expected length is exact: 3000 ms + 2000 ms = 5000 ms.
        assertEquals(5000, export.getLongExtra("duration", 0));
        run(export.getStringArrayExtra("cmd"));
        assertEquals(5.0, duration(export.getStringExtra("out")), 0.25);

        // the second clip is selected and the end tile tapped; loading the list again starts from its one clip
        clips.findViewHolderForAdapterPosition(2).itemView.performClick();
        clips.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle(100);
        // The panel is a private field and is read by reflection to check its index and pending
        // action.
        ConcatPanel panel = ReflectionHelpers.getField(activity, "concatVideoPanel");
        assertEquals(2, panel.getCurrentIndex());
        panel.loadItems(second);
        assertEquals(1, panel.getCurrentIndex());
        assertEquals(0, panel.getPendingAction());
    }

    private EditVideoActivity open(String path) throws Exception {
        // Opens the editor on its own, not on behalf of a caller.
        return open(path, false);
    }

    private EditVideoActivity open(String path, boolean forOutput) throws Exception {
        // The editor reads the input path from "extra_data_result" and the caller flag from
        // "extra_output".
        Intent intent = new Intent(app, EditVideoActivity.class).putExtra("extra_data_result", path)
                .putExtra("extra_output", forOutput);
        // setup() takes the activity through create, start, resume and becoming visible before the
        // tests touch its views.
        EditVideoActivity activity = Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
        // the runner loads, storage is allowed, the file's metadata is read: the trim tool shows
        ViewGroup panel = activity.findViewById(R.id.root_view);
        // Polls up to 200 times with idle(50), stopping as soon as root_view has a child.
        for (int i = 0; i < 200 && panel.getChildCount() == 0; i++) {
            idle(50);
        }
        // A process button shows that a tool panel was inflated; without it, the later clicks
        // would have nothing to hit.
        assertNotNull(activity.findViewById(R.id.btn_process));
        return activity;
    }

    private String video(String name, int seconds, int rotation) throws Exception {
        String path = new File(app.getCacheDir(), name).getPath();
        // A rotated clip is first encoded to path + ".mp4"; the rotate tag is then added by a
        // stream copy into path itself.
        String plain = rotation == 0 ? path : path + ".mp4";
        // -g 25 at 25 fps places a key frame every 25 frames, that is once each second.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=" + seconds, "-f", "lavfi",
                "-i", "sine=duration=" + seconds, "-g", "25", "-pix_fmt", "yuv420p", "-y", plain);
        if (rotation != 0) {
            ffmpeg("-i", plain, "-c", "copy", "-metadata:s:v:0", "rotate=" + rotation, "-y", path);
        }
        // ffprobe reports the stored size as "WxH", so a rotated clip still reads 320x240 and its
        // rotation is registered on its own.
        String[] size = probe(path, "stream=width,height").split("x");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        // The duration is turned from seconds into rounded milliseconds; for example, 3.0 becomes
        // "3000".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(duration(path) * 1000)));
        return path;
    }

    private void run(String[] command) throws Exception {
        // done[0] is set when the run finishes either way, and done[1] only on success.
        final boolean[] done = new boolean[2];
        FFmpegManager.getInstance(app).execute(null, command, new ProgressAdapter() {
            @Override
            public void onSuccess(String output) {
                done[1] = true;
            }

            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        // Waits up to 1500 times with idle(20); the assertion message is the command, so a failure
        // names which command did not succeed.
        for (int i = 0; i < 1500 && !done[0]; i++) {
            idle(20);
        }
        assertTrue(Arrays.toString(command), done[1]);
    }

    private static void idle(long ms) throws InterruptedException {
        // Sleeps half the span in real time, then advances the looper by the whole span; idle(500)
        // sleeps 250 ms and moves the looper 500 ms.
        Thread.sleep(ms / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String last(String[] array) {
        // Expects at least one element; an empty array throws ArrayIndexOutOfBoundsException.
        return array[array.length - 1];
    }
}
