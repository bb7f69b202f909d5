package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder run in asynchronous mode. prepare() creates, configures and starts the
 * codec; its output reaches the Callback on the looper of the thread that called prepare().
 *
 * It also keeps the recording clock for ScreenRecorder. pause() pauses and resume()
 * resumes; while paused, isPaused() is true and ScreenRecorder drops every sample.
 * getPresentationTimeUs() is the time the next written sample gets: the clock minus all paused
 * spans, always after the last written one. For example, a pause at 5 s resumed at 8 s makes a
 * sample written at 9 s get 6 s.
 */
abstract class MediaEncoder {
    private final String codecName;
    private MediaCodec encoder;
    private Callback callback;

    private boolean paused;
    private long pauseStartUs;
    private long pausedUs;
    private long lastPresentationTimeUs;

    /**
     * A null codecName picks the first encoder for the MIME type of createFormat().
     */
    MediaEncoder(String codecName) {
        this.codecName = codecName;
    }

    protected abstract MediaFormat createFormat();

    /**
     * Runs after configure() and before start().
     */
    protected void configureEncoder(MediaCodec codec) {
    }

    /**
     * An input buffer the codec hands back to be filled; a surface-fed encoder gets none.
     */
    protected void onInputBufferAvailable(MediaCodec codec, int index) {
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    void prepare() throws IOException {
        if (encoder != null)
            throw new IllegalStateException("prepared!");
        MediaFormat format = createFormat();
        encoder = codecName != null ? MediaCodec.createByCodecName(codecName)
                : MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        encoder.setCallback(codecCallback);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        configureEncoder(encoder);
        encoder.start();
    }

    ByteBuffer getOutputBuffer(int index) {
        return encoder.getOutputBuffer(index);
    }

    void releaseOutputBuffer(int index) {
        encoder.releaseOutputBuffer(index, false);
    }

    /**
     * Ends the input stream of a surface-fed encoder; an encoder fed by buffers overrides this.
     */
    void stop() {
        if (encoder != null)
            encoder.signalEndOfInputStream();
    }

    public void release() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Throwable ignored) { }
            encoder.release();
            encoder = null;
        }
        callback = null;
    }

    /**
     * Reports a failure of the encoder's input to the Callback.
     */
    protected final void notifyError(Throwable throwable) {
        Callback callback = this.callback;
        if (callback != null)
            callback.onError(this, throwable);
    }

    /**
     * Pauses: true if the encoder was running and is now paused.
     */
    synchronized boolean pause() {
        if (paused)
            return false;
        paused = true;
        pauseStartUs = nowUs();
        return true;
    }

    /**
     * Resumes: true if the encoder was paused and runs again. The paused span is left out of
     * later presentation times.
     */
    synchronized boolean resume() {
        if (!paused)
            return false;
        paused = false;
        pausedUs += nowUs() - pauseStartUs;
        return true;
    }

    /**
     * True while paused.
     */
    synchronized boolean isPaused() {
        return paused;
    }

    synchronized long getPresentationTimeUs() {
        long presentationTimeUs = nowUs() - pausedUs;
        return presentationTimeUs > lastPresentationTimeUs ? presentationTimeUs : lastPresentationTimeUs + 1;
    }

    synchronized void onSampleWritten(long presentationTimeUs) {
        lastPresentationTimeUs = presentationTimeUs;
    }

    private static long nowUs() {
        return System.nanoTime() / 1000;
    }

    private final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            MediaEncoder.this.onInputBufferAvailable(codec, index);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            Callback callback = MediaEncoder.this.callback;
            if (callback != null)
                callback.onOutputBufferAvailable(MediaEncoder.this, index, info);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            notifyError(e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Callback callback = MediaEncoder.this.callback;
            if (callback != null)
                callback.onOutputFormatChanged(MediaEncoder.this, format);
        }
    };

    interface Callback {
        void onOutputBufferAvailable(MediaEncoder encoder, int index, MediaCodec.BufferInfo info);

        void onOutputFormatChanged(MediaEncoder encoder, MediaFormat format);

        void onError(MediaEncoder encoder, Throwable throwable);
    }
}
