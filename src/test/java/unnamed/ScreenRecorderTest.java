/*
 * Runs one ScreenRecorder session (start, pause, resume, stop) against Robolectric's codecs and a
 * virtual display, and keeps every presentation time that onFrameWritten reports. The callbacks
 * may run on other threads, so latches signal start and end, and the written list is guarded by
 * its own lock. The test then expects the times to rise strictly and the one-second pause to be
 * absent from them.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the recorder on Robolectric's fake codecs and muxer: the video encoder gets a surface but
 * no frames, the audio encoder gets 10 ms of silence per read from the shadow microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecorderTest.ShadowSurfaceCodec.class)
public class ScreenRecorderTest {

    /** Robolectric's codec makes no input surface; the video encoder needs one. */
    @Implements(MediaCodec.class)
    public static class ShadowSurfaceCodec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            // The surface wraps a new SurfaceTexture on texture name 0; nothing is ever drawn into
            // it.
            return new Surface(new SurfaceTexture(0));
        }
    }

    private final List<Long> written = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch ended = new CountDownLatch(1);
    /**
     * A one-element array so the anonymous callback can store the error it receives; null after
     * the run means onError was never called.
     */
    private final Throwable[] error = new Throwable[1];

    /** A microphone that gives about 10 ms of 44.1 kHz mono audio every 10 ms. */
    public static final ShadowAudioRecord.AudioRecordSource THROTTLED_MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt gives a zero-length read instead of an exception.
                return 0;
            }
            // 882 bytes is 441 samples of 2 bytes each, and 441 samples at 44.1 kHz is 10 ms; a
            // smaller request is filled only up to its size, and the buffer itself is left
            // untouched.
            return Math.min(sizeInBytes, 882);
        }
    };

    @After
    public void tearDown() {
        // The source is held statically by ShadowAudioRecord, so it is cleared after each test to
        // keep it out of later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsToPathAndLeavesPausedSpanOut() throws Exception {
        ShadowAudioRecord.setSource(THROTTLED_MICROPHONE);
        Context context = RuntimeEnvironment.getApplication();
        File output = new File(context.getCacheDir(), "Recorded.mp4");
        ScreenRecorder recorder = new ScreenRecorder();
        recorder.setVideoConfig(new VideoEncodeConfig.Builder().setSize(320, 480).setBitRate(1000000).setFrameRate(30).build());
        recorder.setAudioConfig(new AudioEncodeConfig.Builder().build());
        recorder.setPath(output.getPath());
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        recorder.setVirtualDisplay(displayManager.createVirtualDisplay("screen-recorder", 320, 480, 160, null, 0));
        recorder.setCallback(new ScreenRecorder.Callback() {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onError(Throwable throwable) {
                error[0] = throwable;
                ended.countDown();
            }

            @Override
            public void onFrameWritten(long presentationTimeUs) {
                synchronized (written) {
                    written.add(presentationTimeUs);
                }
            }
        });
        recorder.validateConfig();
        recorder.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Waiting for five written frames means the pause happens while data is already flowing.
        waitForFrames(5);

        // pause: nothing is written while paused
        assertTrue(recorder.pause());
        // The first 100 ms lets a frame already in flight be written before the baseline count is
        // taken; the following 1 s is the span that must add nothing.
        Thread.sleep(100);
        int beforePause = count();
        Thread.sleep(1000);
        assertEquals(beforePause, count());

        assertTrue(recorder.resume());
        waitForFrames(beforePause + 5);
        recorder.stop();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertNull(error[0]);
        assertTrue(recorder.isStopped());
        assertTrue(output.length() > 0);

        synchronized (written) {
            for (int i = 1; i < written.size(); i++)
                assertTrue(written.get(i) > written.get(i - 1));
            // the 1 s pause is not in the written times
            long step = written.get(beforePause) - written.get(beforePause - 1);
            assertTrue("step over the pause " + step + " us", step < 500_000);
        }
    }

    private int count() {
        synchronized (written) {
            return written.size();
        }
    }

    private void waitForFrames(int frames) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds (about 5 s), then asserts, so a stall fails the
        // test instead of hanging it.
        for (int i = 0; i < 500 && count() < frames; i++)
            Thread.sleep(10);
        assertTrue(count() >= frames);
    }
}
