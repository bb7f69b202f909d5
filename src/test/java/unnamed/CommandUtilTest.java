/*
 * Tests run real ffmpeg and ffprobe processes from the PATH alongside the app's FFmpegManager;
 * setUp loads the manager's binary and makes the input video before each test. Each test builds
 * commands with CommandUtil and hands them to run, which waits on the main looper until a Tracker
 * reports finished. The outputs are then measured with duration and size. The single-argument run
 * treats a null error as success.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Editor commands built by CommandUtil and run by the ffmpeg runner on a generated 3 s video
 * (320x240, 25 fps, sine audio); lengths and frame sizes are read back with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandUtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Path of the 3 s 320x240 input that setUp makes in the temporary folder.
     */
    private String video;

    @Before
    public void setUp() throws Exception {
        // Loaded before any test reaches execute in run.
        FFmpegManager.getInstance(RuntimeEnvironment.getApplication()).loadBinary(null, null);
        video = makeVideo("in.mp4", "320x240");
    }

    @Test
    public void trimAndCutMiddleKeepTheChosenParts() throws Exception {
        Locale locale = Locale.getDefault();
        String trimmed = out("trim.mp4");
        try {
            // time values stay ASCII digits in a locale with its own digits
            Locale.setDefault(new Locale("fa"));
            // MediaClip(500, 2000) keeps 0.5 to 2.0 s, so the output lasts about 1.5 s.
            assertTrue(run(CommandUtil.buildConvertCommand(video, new MediaClip(500, 2000), true, trimmed)));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(1.5, duration(trimmed), 0.25);

        // cut 1.0-2.0 s out of the middle: the two kept parts are joined from a list file
        String list = out("v-concat.txt");
        // Keeping 0 to 1 s and 2 to 3 s gives 2 s in total.
        CommandUtil.writeConcatListFile(Arrays.asList(new MediaClip(video, 0, 1000),
                new MediaClip(video, 2000, 3000)), list);
        String cut = out("cut.mp4");
        assertTrue(run(CommandUtil.buildConcatCommand(list, cut)));
        assertEquals(2.0, duration(cut), 0.25);
        // the filter concat of the same parts, with a skipped entry before them
        String joined = out("cut-filter.mp4");
        assertTrue(run(CommandUtil.buildConcatFilterCommand(Arrays.asList(null,
                new MediaClip(video, 0, 1000), new MediaClip(video, 2000, 3000)), true, joined)));
        assertEquals(2.0, duration(joined), 0.25);
    }

    @Test
    public void cropAndRotateChangeTheFrame() throws Exception {
        String cropped = out("crop.mp4");
        // Rect(10, 20, 110, 70) is 110 - 10 = 100 wide and 70 - 20 = 50 high.
        assertTrue(run(CommandUtil.buildCropCommand(video, null, new Rect(10, 20, 110, 70), cropped)));
        assertArrayEquals(new int[]{100, 50}, size(cropped));

        View preview = new View(RuntimeEnvironment.getApplication());
        // The preview's 90-degree rotation is read by the rotate command, turning 320x240 into
        // 240x320.
        preview.setRotation(90);
        String rotated = out("rotate.mp4");
        assertTrue(run(CommandUtil.buildRotateFlipCommand(video, null, preview, rotated)));
        assertArrayEquals(new int[]{240, 320}, size(rotated));
    }

    @Test
    public void speedBelowAQuarterSlowsTheVideo() throws Exception {
        String slow = out("slow.mp4");
        // A 1 s selection at speed 0.2 lasts 1 / 0.2 = 5 s.
        assertTrue(run(CommandUtil.buildSpeedCommand(video, new MediaClip(0, 1000), 0.2f, slow)));
        assertEquals(5.0, duration(slow), 0.25);
    }

    @Test
    public void concatOfTwoClipsGivesTheSummedLength() throws Exception {
        // a portrait clip of another size is fitted into the first clip's frame
        String second = makeVideo("second.mp4", "240x320");
        List<VideoClip> clips = new ArrayList<>();
        // a clip without a path is skipped
        clips.add(new VideoClip("", 0, 3000, 320, 240, 25, true));
        clips.add(new VideoClip(video, 0, 3000, 320, 240, 25, true));
        // The full 3 s clip plus 1000 to 2000 ms of the second clip sum to 4 s.
        clips.add(new VideoClip(second, 1000, 2000, 240, 320, 25, true));
        String joined = out("concat.mp4");
        assertTrue(run(CommandUtil.buildConcatVideosCommand(clips, joined)));
        assertEquals(4.0, duration(joined), 0.25);
        // The output keeps the first clip's 320x240 frame.
        assertArrayEquals(new int[]{320, 240}, size(joined));
    }

    @Test
    public void musicIsCutToTheVideoLength() throws Exception {
        String music = temp.newFile("music.mp3").getPath();
        // A 6 s sine tone serves as music, longer than the 3 s video.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=300:duration=6", "-y", music);

        // the loop of a 1 s selection is cut back to the 3 s video
        String list = out("a-concat.txt");
        // Four 1 s copies make 4 s, which the trimmed concat cuts to the 3000 ms given.
        CommandUtil.writeConcatListFile(Arrays.asList(new MediaClip(music, 1000, 2000),
                new MediaClip(music, 1000, 2000), new MediaClip(music, 1000, 2000),
                new MediaClip(music, 1000, 2000)), list);
        String loop = out("a-tmp0.mp3");
        assertTrue(run(CommandUtil.buildTrimmedConcatCommand(list, 3000, loop)));
        assertEquals(3.0, duration(loop), 0.15);
        String joined = out("a-join.mp3");
        // The leading null is skipped, so two 1 s parts give 2 s.
        assertTrue(run(CommandUtil.buildAudioConcatCommand(Arrays.asList(null,
                new MediaClip(music, 1000, 2000), new MediaClip(music, 1000, 2000)), joined)));
        assertEquals(2.0, duration(joined), 0.15);

        // music longer than the video (the editor's hasAudioTrack) replaces the audio only as long
        // as the video lasts
        String merged = out("merge.mp4");
        assertTrue(run(CommandUtil.buildMergeCommand(video, music, null, 0.8f, false, true, merged)));
        assertEquals(3.0, duration(merged), 0.25);
    }

    @Test
    public void progressAndFailureReachTheCallbacks() throws Exception {
        // A final list and one-element arrays let the anonymous Tracker hand results back to the
        // test.
        final List<Long> times = new ArrayList<>();
        final float[] lastPercent = new float[1];
        final long[] endTime = new long[1];
        Tracker tracker = new Tracker() {
            @Override
            public void onProgressUpdate(float progress, long positionMs) {
                times.add(positionMs);
                lastPercent[0] = progress;
            }

            @Override
            public void onTimeChanged(long currentPositionMs) {
                endTime[0] = currentPositionMs;
            }
        };
        // no duration given: it is read from the input's "Duration:" line
        run(CommandUtil.buildCropCommand(video, null, new Rect(0, 0, 160, 120), out("p.mp4")), tracker);
        assertTrue(tracker.started);
        assertNull(tracker.error);
        // onTimeChanged receives the total length, 3000 ms for the 3 s input.
        assertEquals(3000, endTime[0]);
        assertEquals(100f, lastPercent[0], 0f);
        // Positions must start at 0, never go back, and end past 2500 of the 3000 ms.
        assertEquals(0L, (long) times.get(0));
        for (int i = 1; i < times.size(); i++) {
            assertTrue(times.get(i) >= times.get(i - 1));
        }
        assertTrue(times.get(times.size() - 1) > 2500);

        Tracker failing = new Tracker();
        // Converting a file that does not exist fails: the error text names the missing input and
        // no output file is written.
        run(CommandUtil.buildConvertCommand(out("missing.mp4"), null, true, out("never.mp4")), failing);
        assertNotNull(failing.error);
        assertTrue(failing.error.contains("missing.mp4"));
        assertFalse(new File(out("never.mp4")).exists());
    }

    /**
     * Records what the runner reports, through the names the screens override.
     */
    private static class Tracker extends ProgressTracker {
        /**
         * Set from the runner's callbacks; run polls finished, and error stays null unless onError
         * was called.
         */
        boolean started, finished;
        String error;

        @Override
        public void onStarted() {
            started = true;
        }

        @Override
        public void onError(String outputMsg) {
            error = outputMsg;
        }

        @Override
        public void onFinished() {
            finished = true;
        }
    }

    /**
     * Runs with a fresh Tracker and counts the command as successful when no error was reported.
     */
    private boolean run(FfmpegCommand command) throws Exception {
        Tracker tracker = new Tracker();
        run(command, tracker);
        return tracker.error == null;
    }

    private void run(FfmpegCommand command, Tracker tracker) throws Exception {
        // The loop below sleeps 20 ms and idles the main looper so posted callbacks arrive, until
        // finished is set or 60 s pass; the assert fails the test on timeout.
        FFmpegManager.getInstance(RuntimeEnvironment.getApplication()).execute(null, command.getCommand(), tracker);
        long end = System.currentTimeMillis() + 60000;
        while (!tracker.finished && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(tracker.finished);
    }

    private String out(String name) {
        return new File(temp.getRoot(), name).getPath();
    }

    private String makeVideo(String name, String size) throws Exception {
        String path = out(name);
        // testsrc video and sine audio of 3 s each; -g 25 puts a keyframe every 25 frames, one per
        // second at 25 fps, so whole-second cut points fall on keyframes.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=" + size + ":rate=25",
                "-f", "lavfi", "-i", "sine=duration=3", "-g", "25", "-pix_fmt", "yuv420p", "-y", path);
        return path;
    }

    /**
     * Runs the ffmpeg found on the PATH with errors-only logging and fails the test on a non-zero
     * exit code.
     */
    public static void ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error"));
        command.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    public static String probe(String path, String entries) throws Exception {
        // Reads one CSV line for the first video stream: p=0 drops the section name and s=x joins
        // fields with x, so width and height read as, for example, 320x240.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", entries, "-of", "csv=p=0:s=x", path).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        process.waitFor();
        return line;
    }

    public static double duration(String path) throws Exception {
        return Double.parseDouble(probe(path, "format=duration"));
    }

    public static int[] size(String path) throws Exception {
        // Splits probe's WxH line into two ints, for example 320x240 into {320, 240}.
        String[] parts = probe(path, "stream=width,height").split("x");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }
}
