/*
 * A Robolectric test for the video viewer. It uses the ffmpeg command line, which must be on the
 * PATH, to make a one-second 64x48 clip. It then opens the activity on that clip's path and checks
 * that the ExoPlayer was given the file's URI and set to play. Finally it checks that Edit hands
 * the same path to EditVideoActivity and finishes the viewer.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.elletor.videoeditor.screenrecorder.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SimpleVideoActivityTest {
    @Test
    public void playsTheFileAndEditOpensTheVideoEditor() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // The lavfi testsrc source generates frames without any input file. -y overwrites an
        // earlier clip, and inheritIO puts ffmpeg's errors in the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1",
                "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
        // The test goes on only if ffmpeg exited with status 0.
        assertEquals(0, ffmpeg.waitFor());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleVideoActivity.class)
                .putExtra("extra_data_result", video.getPath());
        SimpleVideoActivity activity = Robolectric.buildActivity(SimpleVideoActivity.class, intent).setup().get();

        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals(Uri.fromFile(video), player.getCurrentMediaItem().playbackProperties.uri);
        assertTrue(player.getPlayWhenReady());

        activity.findViewById(R.id.btn_edit).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // The editor is matched by a class name built from this package, so the test does not have
        // to refer to EditVideoActivity directly.
        assertEquals(SimpleVideoActivity.class.getPackage().getName() + ".EditVideoActivity", editor.getComponent().getClassName());
        assertEquals(video.getPath(), editor.getStringExtra("extra_data_result"));
        // The lookup default is true, so reading false proves the activity put "extra_ad" as
        // false.
        assertFalse(editor.getBooleanExtra("extra_ad", true));
        assertTrue(activity.isFinishing());
    }
}
