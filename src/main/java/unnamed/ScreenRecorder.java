/*
 * Records a VirtualDisplay, plus optional audio, into one MPEG-4 file: the display renders into
 * the VideoEncoder's input surface, and both encoders' output goes through a MediaMuxer. start()
 * launches a HandlerThread whose RecorderHandler runs startRecording. Each format change counts
 * toward tryStartMuxer, which adds the tracks and starts the muxer once all expected tracks have
 * reported; output arriving earlier waits in the pending queues. stop(), errors and end-of-stream
 * become CMD_END or MSG_ERROR messages that stop the encoders, write end-of-stream markers and
 * release everything, whereas an audio error drops only the audio track.
 */
package unnamed;

import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenRecorder {
    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private VirtualDisplay virtualDisplay;
    private MediaFormat videoFormat = null;
    /**
     * -1 means no muxer track: before tryStartMuxer adds it, after its end-of-stream, or after a
     * reset. While it is -1, muxVideo queues output instead of writing it.
     */
    private int videoTrackIndex = -1;
    private MediaFormat audioFormat = null;
    private int audioTrackIndex = -1;
    private MediaMuxer muxer;
    /**
     * Guards tryStartMuxer, which the callbacks of both encoders may call.
     */
    private final Object lock = new Object();
    private String path;
    private HandlerThread handlerThread;
    private RecorderHandler handler;
    private boolean muxerStarted = false;
    /**
     * stopped is set by release and cleared when recording starts. stopping is set by stop() and
     * never cleared, so startRecording refuses to run afterwards. recording is true from
     * startRecording until resetEncoders.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicBoolean stopping = new AtomicBoolean(false);
    private final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Number of configured encoders, fixed in startRecording. startedTrackCount counts format
     * reports, audio start failures and audio errors toward it.
     */
    private int trackCount;
    private int startedTrackCount;
    /**
     * Index and info queues are filled and drained pairwise, so the nth index belongs to the nth
     * BufferInfo of the same track.
     */
    private final LinkedList<Integer> pendingVideoIndices =
            new LinkedList<>();
    private final LinkedList<Integer> pendingAudioIndices =
            new LinkedList<>();
    private final LinkedList<MediaCodec.BufferInfo> pendingAudioInfos =
            new LinkedList<>();
    private final LinkedList<MediaCodec.BufferInfo> pendingVideoInfos =
            new LinkedList<>();
    private ScreenRecorder.Callback callback;

    /**
     * Each call replaces the encoder with a new one built from config. It must precede start(),
     * because startRecording needs videoEncoder.
     */
    public void setVideoConfig(VideoEncodeConfig config) {
        if (config == null)
            throw new NullPointerException("VideoEncodeConfig must be not null");
        videoEncoder = new VideoEncoder(config);
    }

    /**
     * A null config is ignored and leaves any earlier audio encoder in place; with none, the
     * recording has a single video track.
     */
    public void setAudioConfig(AudioEncodeConfig config) {
        if (config != null)
            audioEncoder = new AudioEncoder(config);
    }

    public AudioEncodeConfig getAudioConfig() {
        return audioEncoder != null ? audioEncoder.getConfig() : null;
    }

    public void setPath(String path) {
        if (path == null)
            throw new NullPointerException("Path must be not null");
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setVirtualDisplay(VirtualDisplay display) {
        if (display == null)
            throw new NullPointerException("VirtualDisplay must be not null");
        virtualDisplay = display;
    }

    public void setCallback(ScreenRecorder.Callback callback) {
        this.callback = callback;
    }

    public final boolean isStopped() {
        return stopped.get();
    }

    /**
     * When not recording, resources are released at once on the calling thread. Otherwise CMD_END
     * with arg1 0 is posted ahead of queued messages, so the handler writes end-of-stream before
     * releasing. Setting stopping first makes a still-pending CMD_BEGIN fail in startRecording.
     */
    public final void stop() {
        stopping.set(true);
        if (!recording.get()) {
            release();
        } else {
            scheduleStop(false);
        }
    }

    /**
     * Only the first call after construction or release creates the thread; later calls do nothing
     * while it exists. Recording begins asynchronously, and failures arrive through
     * Callback.onError rather than as exceptions.
     */
    public final void start() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("ScreenRecorder");
            handlerThread.start();
            handler = new RecorderHandler(handlerThread.getLooper());
            handler.sendEmptyMessage(CMD_BEGIN);
        }
    }

    /**
     * Pauses the video encoder, and also the audio encoder when one is configured; true if it was
     * running. While paused, samples are dropped and the written time stands still.
     */
    public boolean pause() {
        // Because of &&, when the video encoder reports false the audio encoder is not paused at
        // all; resume() short-circuits the same way.
        boolean result = videoEncoder != null && videoEncoder.pause();
        if (audioEncoder != null)
            result = result && audioEncoder.pause();
        return result;
    }

    /**
     * Resumes what pause() paused; true if it was paused.
     */
    public boolean resume() {
        boolean result = videoEncoder != null && videoEncoder.resume();
        if (audioEncoder != null)
            result = result && audioEncoder.resume();
        return result;
    }

    /**
     * True while either encoder is paused. While this holds, writeSampleData drops every sample.
     */
    public boolean isPaused() {
        return videoEncoder != null && videoEncoder.isPaused()
                || audioEncoder != null && audioEncoder.isPaused();
    }

    /**
     * Neither start() nor startRecording runs these checks, so they apply only when called
     * directly. An empty path raises NullPointerException rather than IllegalArgumentException.
     */
    public final void validateConfig() throws IllegalStateException,
            IllegalArgumentException {
        if (videoEncoder == null)
            throw new IllegalStateException("VideoEncoder must be not null");
        if (virtualDisplay == null)
            throw new IllegalStateException("VirtualDisplay must be not null");
        if (TextUtils.isEmpty(path))
            throw new NullPointerException("Path must be not null or empty");
        VideoEncodeConfig config = videoEncoder.getConfig();
        int width = config.getWidth();
        int height = config.getHeight();
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("the width or height of the video must > 0");
        }
        int bitrate = config.getBitrate();
        if (bitrate <= 0)
            throw new IllegalArgumentException("Video encoding bit rate is not positive");
        int frameRate = config.getFrameRate();
        if (frameRate <= 0)
            throw new IllegalArgumentException("Video encoding frame rate is not positive");
    }

    /**
     * One zero-length buffer flagged end-of-stream serves both tracks. writeSampleData lets it
     * through despite size 0 and timestamp 0 unless an encoder is paused. Once the indices are
     * cleared, muxVideo and muxAudio queue rather than write.
     */
    private void sendEndOfStream() {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final ByteBuffer buffer = ByteBuffer.allocate(0);
        info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        if (videoTrackIndex != -1) {
            writeSampleData(videoTrackIndex, info, buffer);
        }
        if (audioTrackIndex != -1) {
            writeSampleData(audioTrackIndex, info, buffer);
        }
        videoTrackIndex = -1;
        audioTrackIndex = -1;
    }

    /**
     * Runs on the handler thread. Example: with both encoders, trackCount is 2. If audio fails to
     * start, startedTrackCount becomes 1, so the single video format change brings it to 2 and the
     * muxer starts with the video track only.
     */
    private void startRecording() throws IllegalStateException {
        if (recording.get() || stopping.get())
            throw new IllegalStateException("recording or force quiting");
        if (virtualDisplay == null) {
            throw new IllegalStateException("the VirtualDisplay maybe release");
        }
        recording.set(true);
        stopped.set(false);

        int trackCount = 0;
        if (videoEncoder != null) ++trackCount;
        if (audioEncoder != null) ++trackCount;
        this.trackCount = trackCount;
        // Any failure, including from prepare(), is rethrown as IllegalStateException carrying
        // only the message; the CMD_BEGIN handler passes it to Callback.onError.
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (audioEncoder != null) {
                try {
                    startAudioEncoder();
                } catch (Throwable t) {
                    startedTrackCount++;
                    audioTrackIndex = -1;
                }
            }
            // prepare() must run before getInputSurface, which throws until the encoder has
            // created its surface.
            startVideoEncoder();
            virtualDisplay.setSurface(videoEncoder.getInputSurface());
        } catch (Throwable t) {
            throw new IllegalStateException(t.getMessage());
        }
    }

    private void writeSampleData(int trackIndex, MediaCodec.BufferInfo info, ByteBuffer data) {
        final boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        final boolean eof = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // Config buffers get size 0, so the test below skips them unless they also carry
        // end-of-stream.
        if (isConfig) {
            info.size = 0;
        }
        // A sample is written only if it has nonzero size (or is end-of-stream), non-null data, no
        // encoder is paused, and its timestamp is nonzero (or it is end-of-stream).
        if ((info.size != 0 || eof) && null != data
                && !isPaused()
                && (info.presentationTimeUs != 0 || eof)) {
            // The codec's timestamp is only checked for zero. The written value comes from the
            // owning encoder through getTrackTimestamp and is reported back via onSampleWritten
            // after the write. The buffer is narrowed to the sample bytes: for example, offset 16
            // and size 1000 give position 16 and limit 1016.
            info.presentationTimeUs = getTrackTimestamp(trackIndex);
            if (!eof && callback != null) {
                callback.onFrameWritten(info.presentationTimeUs);
            }
            ((Buffer) data).position(info.offset);
            ((Buffer) data).limit(info.offset + info.size);
            muxer.writeSampleData(trackIndex, data, info);
            if (trackIndex == videoTrackIndex) {
                videoEncoder.onSampleWritten(info.presentationTimeUs);
            } else if (trackIndex == audioTrackIndex) {
                audioEncoder.onSampleWritten(info.presentationTimeUs);
            }
        }
    }

    private long getTrackTimestamp(int trackIndex) {
        if (trackIndex == videoTrackIndex) {
            return videoEncoder.getPresentationTimeUs();
        } else if (trackIndex == audioTrackIndex) {
            return audioEncoder.getPresentationTimeUs();
        } else {
            return 0;
        }
    }

    /**
     * A second video format in one recording throws. Nothing in the encoder callback catches it,
     * so it propagates out of onOutputFormatChanged.
     */
    private void onVideoFormatChanged(MediaFormat format) {
        if (videoTrackIndex > -1 || muxerStarted) {
            throw new IllegalStateException("video output format already changed!");
        }
        this.videoFormat = format;
    }

    private void onAudioFormatChanged(MediaFormat format) {
        if (audioTrackIndex > -1 || muxerStarted) {
            throw new IllegalStateException("audio output format already changed!");
        }
        this.audioFormat = format;
    }

    /**
     * Each call counts one track, and only the call that brings startedTrackCount up to trackCount
     * adds the tracks and starts the muxer. Example with two encoders: the video format makes the
     * count 1 and returns; the audio format makes it 2, yielding tracks 0 and 1, and queued output
     * is then flushed. Calls after release return early because trackCount is 0.
     */
    private void tryStartMuxer() {
        synchronized (lock) {
            if (muxerStarted || trackCount <= 0)
                return;
            startedTrackCount++;
            if (startedTrackCount != trackCount)
                return;

            try {
                videoTrackIndex = videoFormat != null ? muxer.addTrack(videoFormat) : -1;
                audioTrackIndex = audioFormat != null ? muxer.addTrack(audioFormat) : -1;
                // Starts unless both indices are -1, that is, unless neither format arrived.
                // Failures are posted as MSG_ERROR so the handler tears everything down.
                if (videoTrackIndex != audioTrackIndex || videoTrackIndex != -1) {
                    muxer.start();
                    muxerStarted = true;
                } else {
                    if (handler != null) {
                        Message.obtain(handler, MSG_ERROR, new IllegalStateException("No track to muxer"))
                                .sendToTarget();
                    }
                    return;
                }
            } catch (Throwable t) {
                if (handler != null) {
                    Message.obtain(handler, MSG_ERROR, t)
                            .sendToTarget();
                }
                return;
            }

            // Queues are flushed only when the index and info counts match. A null index becomes 0
            // and negative ones are skipped. muxVideo now writes directly because muxerStarted is
            // set.
            if (pendingVideoIndices.size() == pendingVideoInfos.size()) {
                if (pendingVideoIndices.size() > 0) {
                    MediaCodec.BufferInfo info;
                    while ((info = pendingVideoInfos.poll()) != null) {
                        Integer index = pendingVideoIndices.poll();
                        if (index == null) {
                            index = 0;
                        }
                        if (index >= 0) {
                            muxVideo(index, info);
                        }
                    }
                }
            }

            if (pendingAudioIndices.size() == pendingAudioInfos.size()) {
                if (pendingAudioIndices.size() > 0) {
                    MediaCodec.BufferInfo info;
                    while ((info = pendingAudioInfos.poll()) != null) {
                        Integer index = pendingAudioIndices.poll();
                        if (index == null) {
                            index = 0;
                        }
                        if (index >= 0) {
                            muxAudio(index, info);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from the video encoder's callback. Output is dropped once recording is off, queued
     * until the muxer has the track, and otherwise written, after which its codec buffer is
     * released. End-of-stream clears the index and posts CMD_END with arg1 1, so the handler does
     * not write another marker.
     */
    private void muxVideo(int index, MediaCodec.BufferInfo info) {
        if (!recording.get()) {
            return;
        }
        if (!muxerStarted || videoTrackIndex == -1) {
            pendingVideoIndices.add(index);
            pendingVideoInfos.add(info);
            return;
        }

        final ByteBuffer buffer = videoEncoder.getOutputBuffer(index);
        writeSampleData(videoTrackIndex, info, buffer);
        videoEncoder.releaseOutputBuffer(index);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            videoTrackIndex = -1;
            scheduleStop(true);
        }
    }

    private void muxAudio(int index, MediaCodec.BufferInfo info) {
        if (!recording.get()) {
            DebugLog.logInfo("ScreenRecorder", "muxAudio: Already stopped!");
            return;
        }
        if (!muxerStarted || audioTrackIndex == -1) {
            pendingAudioIndices.add(index);
            pendingAudioInfos.add(info);
            return;
        }

        final ByteBuffer buffer = audioEncoder.getOutputBuffer(index);
        writeSampleData(audioTrackIndex, info, buffer);
        audioEncoder.releaseOutputBuffer(index);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            audioTrackIndex = -1;
            scheduleStop(true);
        }
    }

    private void startVideoEncoder() throws IOException,
            IllegalStateException {
        // Buffer and encoder errors go to MSG_ERROR, which ends the whole recording.
        final MediaEncoder.Callback callback = new MediaEncoder.Callback() {

            @Override
            public void onOutputBufferAvailable(MediaEncoder encoder, int index,
                          MediaCodec.BufferInfo info) {
                try {
                    muxVideo(index, info);
                } catch (Throwable t) {
                    if (handler != null)
                        Message.obtain(handler, MSG_ERROR, t).sendToTarget();
                }
            }

            @Override
            public void onOutputFormatChanged(MediaEncoder encoder, MediaFormat format) {
                onVideoFormatChanged(format);
                tryStartMuxer();
            }

            @Override
            public void onError(MediaEncoder encoder, Throwable throwable) {
                if (handler != null)
                    Message.obtain(handler, MSG_ERROR, throwable).sendToTarget();
            }
        };
        videoEncoder.setCallback(callback);
        videoEncoder.prepare();
    }

    private void startAudioEncoder() throws IOException,
            IllegalStateException {
        // Audio failures go to MSG_AUDIO_ERROR, which drops only the audio track. onError also
        // calls tryStartMuxer, so a failed audio encoder still counts as started. With two
        // encoders, an audio error plus the video format change reach trackCount 2, and the muxer
        // starts with video alone.
        final MediaEncoder.Callback callback = new MediaEncoder.Callback() {

            @Override
            public void onOutputBufferAvailable(MediaEncoder encoder, int index,
                          MediaCodec.BufferInfo info) {
                try {
                    muxAudio(index, info);
                } catch (Throwable t) {
                    if (handler != null)
                        Message.obtain(handler, MSG_AUDIO_ERROR, t).sendToTarget();
                }
            }

            @Override
            public void onOutputFormatChanged(MediaEncoder encoder, MediaFormat format) {
                onAudioFormatChanged(format);
                tryStartMuxer();
            }

            @Override
            public void onError(MediaEncoder encoder, Throwable throwable) {
                tryStartMuxer();
                if (handler != null)
                    Message.obtain(handler, MSG_AUDIO_ERROR, throwable).sendToTarget();
            }
        };
        audioEncoder.setCallback(callback);
        audioEncoder.prepare();
    }

    /**
     * Shares the Message.what space with MSG_ERROR and MSG_AUDIO_ERROR, so all four values must
     * stay distinct.
     */
    private static final int CMD_END = 0x1;
    private static final int CMD_BEGIN = 0x0;

    /**
     * Runs on the recorder's HandlerThread, so startup and every teardown happen one at a time on
     * that thread.
     */
    private class RecorderHandler extends Handler {

        RecorderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A startup failure is reported to onError, but no teardown is posted here.
                case CMD_BEGIN:
                    try {
                        startRecording();
                        if (callback != null) {
                            callback.onStart();
                        }
                    } catch (Throwable t) {
                        if (callback != null) {
                            callback.onError(t);
                        }
                    }
                    break;
                case CMD_END:
                case MSG_ERROR:
                    // resetEncoders comes first, so recording is false and no more output is
                    // accepted; end-of-stream and release follow. For CMD_END msg.obj is null, so
                    // a normal stop reaches onError with null, while MSG_ERROR carries the cause
                    // with arg1 0.
                    resetEncoders();
                    // arg1 is 1 when the encoders already delivered end-of-stream
                    if (msg.arg1 != 1) {
                        sendEndOfStream();
                    }
                    release();
                    if (null != callback) {
                        callback.onError((Throwable) msg.obj);
                    }
                    break;
                case MSG_AUDIO_ERROR:
                    msg.obj = null;
                    // Only the audio track state is dropped; the audio encoder itself is left for
                    // resetEncoders and release.
                    resetAudio();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sent to the front of the queue so the stop runs before any pending error messages. Nothing
     * is posted before start() or after release, when handler is null.
     */
    private void scheduleStop(boolean endOfStreamSent) {
        if (null != handler) {
            final Message message = Message.obtain(handler, CMD_END, endOfStreamSent ? 1 : 0, 0);
            handler.sendMessageAtFrontOfQueue(message);
        }
    }

    /**
     * Errors from each stop are swallowed, so a failing video stop does not keep the audio encoder
     * from stopping.
     */
    private void resetEncoders() {
        recording.set(false);
        pendingAudioInfos.clear();
        pendingAudioIndices.clear();
        pendingVideoInfos.clear();
        pendingVideoIndices.clear();
        if (videoEncoder != null) {
            try {
                videoEncoder.stop();
            } catch (Throwable ignored) { }
        }
        if (audioEncoder != null) {
            try {
                audioEncoder.stop();
            } catch (Throwable ignored) { }
        }
    }

    private void resetAudio() {
        pendingAudioInfos.clear();
        pendingAudioIndices.clear();
        audioTrackIndex = -1;
        audioFormat = null;
    }

    /**
     * Every resource is null-checked and nulled, so a repeated call only resets counters and
     * flags. quitSafely lets messages already due finish. A stop failure on a muxer that never
     * started is swallowed before release. handler is cleared last, so late callbacks post
     * nothing.
     */
    private void release() {
        stopped.set(true);
        trackCount = 0;
        startedTrackCount = 0;
        videoFormat = null;
        audioFormat = null;
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        muxerStarted = false;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
        if (null != muxer) {
            try {
                muxer.stop();
            } catch (Throwable ignored) { }
            try {
                muxer.release();
            } catch (Throwable ignored) { }
            muxer = null;
        }
        handler = null;
    }

    private static final int MSG_ERROR = 0x2;
    private static final int MSG_AUDIO_ERROR = 0x3;

    /**
     * Every method is a no-op, so subclasses override only what they need. onFrameWritten gets the
     * written timestamp of each sample that is not end-of-stream.
     */
    public static class Callback {
        public void onStart() { }
        public void onError(Throwable error) { }
        public void onFrameWritten(long presentationTimeUs) { }
    }
}
