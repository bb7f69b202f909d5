package unnamed;

import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encodes 16-bit PCM from an AudioRecord: the microphone, or on Android 10+ the apps' playback
 * when the config holds a capture configuration. A thread of its own fills the codec's input
 * buffers, so blocking reads never hold up the recorder's thread.
 */
class AudioEncoder extends MediaEncoder {
    private final AudioEncodeConfig config;
    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile MediaCodec codec;
    private final LinkedBlockingQueue<Integer> inputIndices = new LinkedBlockingQueue<>();
    private volatile boolean endOfStream;
    private volatile boolean released;

    AudioEncoder(AudioEncodeConfig config) {
        super(config.getCodecName());
        this.config = config;
    }

    AudioEncodeConfig getConfig() {
        return config;
    }

    @Override
    protected MediaFormat createFormat() {
        return config.createMediaFormat();
    }

    /**
     * The AudioRecord is made first, so a microphone that cannot be opened fails before the codec
     * starts.
     */
    @Override
    void prepare() throws IOException {
        audioRecord = createAudioRecord();
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IllegalStateException("AudioRecord is not initialized");
        super.prepare();
        audioRecord.startRecording();
        recordThread = new Thread(this::feedInput, "AudioEncoder");
        recordThread.start();
    }

    @Override
    protected void onInputBufferAvailable(MediaCodec codec, int index) {
        this.codec = codec;
        inputIndices.offer(index);
    }

    /**
     * The next input buffer carries the end-of-stream flag.
     */
    @Override
    void stop() {
        endOfStream = true;
    }

    @Override
    public void release() {
        released = true;
        if (recordThread != null) {
            recordThread.interrupt();
            try {
                audioRecord.stop();
            } catch (Throwable ignored) { }
            try {
                recordThread.join(500);
            } catch (InterruptedException ignored) { }
            recordThread = null;
        }
        super.release();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private AudioRecord createAudioRecord() {
        final int sampleRate = config.getSampleRate();
        final int channelMask = config.getChannelCount() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        final int minBytes = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        if (minBytes <= 0)
            throw new IllegalStateException("Bad audio parameters: " + config);
        final AudioPlaybackCaptureConfiguration capture = config.getCaptureConfiguration();
        if (capture != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelMask)
                            .build())
                    .setBufferSizeInBytes(minBytes * 2)
                    .setAudioPlaybackCaptureConfig(capture)
                    .build();
        }
        return new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, minBytes * 2);
    }

    /**
     * Fills each free input buffer with what the AudioRecord reads, stamped with the time of the
     * read. Failures go to the Callback unless the encoder is being released.
     */
    private void feedInput() {
        try {
            while (!released) {
                final Integer index = inputIndices.poll(100, TimeUnit.MILLISECONDS);
                if (index == null)
                    continue;
                final boolean eos = endOfStream;
                final ByteBuffer buffer = codec.getInputBuffer(index);
                final int read = eos ? 0 : audioRecord.read(buffer, buffer.remaining());
                if (read < 0)
                    throw new IllegalStateException("AudioRecord.read returned " + read);
                codec.queueInputBuffer(index, 0, read, System.nanoTime() / 1000,
                        eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                if (eos)
                    break;
            }
        } catch (Throwable t) {
            if (!released)
                notifyError(t);
        }
    }
}
