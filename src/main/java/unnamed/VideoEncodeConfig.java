/*
 * Holds the size, bit rate and frame rate that a Builder sets, and turns them into the MediaFormat
 * used to configure the encoder. The Builder writes straight into one instance, and build() hands
 * back that same instance. Any setter called after build() therefore changes a config that was
 * already returned. The mime type and the one-second key-frame interval are fixed by the field
 * defaults.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * The video twin of AudioEncodeConfig: H.264 fed from an input surface. Only Builder creates
 * instances.
 */
public class VideoEncodeConfig {

    private String codecName;
    private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

    private int width;
    private int height;
    // bps
    private int bitrate;
    private int frameRate;
    // seconds between key frames
    private int iframeInterval = 1;

    private VideoEncodeConfig() {

    }

    String getCodecName() {
        return codecName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * COLOR_FormatSurface tells the codec that frames arrive through an input Surface rather than
     * byte buffers. Bit rate, frame rate and key-frame interval pass through unchanged, so a value
     * the Builder never set reaches the codec as 0.
     */
    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
        return format;
    }

    @Override
    public String toString() {
        return "VideoEncodeConfig{" +
                "codecName='" + codecName + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", bitrate=" + bitrate +
                ", frameRate=" + frameRate +
                ", iframeInterval=" + iframeInterval +
                '}';
    }

    /**
     * Each Builder owns a single config and returns itself from every setter so calls can be
     * chained.
     */
    public static class Builder {
        private final VideoEncodeConfig config;

        public Builder() {
            this.config = new VideoEncodeConfig();
        }

        public Builder setSize(int width, int height) {
            config.width = width;
            config.height = height;
            return this;
        }

        public Builder setBitRate(int bitrate) {
            config.bitrate = bitrate;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            config.frameRate = frameRate;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so two build() calls give the
         * same object.
         */
        public VideoEncodeConfig build() {
            return config;
        }
    }
}
