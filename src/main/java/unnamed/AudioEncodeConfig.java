/*
 * Holds the audio encoder settings as fixed defaults: AAC, 96000 bps, 44100 Hz, one channel, LC
 * profile. Only the playback capture configuration can be set, through the Builder.
 * createMediaFormat turns these values into a MediaFormat for an encoder.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class AudioEncodeConfig {

    private String codecName;
    private String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;

    // bps
    private int bitRate = 96000;
    // in hz
    private int sampleRate = 44100;
    private int channelCount = 1;

    /**
     * This stays null unless the Builder sets it.
     */
    private AudioPlaybackCaptureConfiguration captureConfiguration;

    //defaults
    private int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;//CodecProfileLevel

    /**
     * The private constructor leaves the Builder as the only way to get an instance.
     */
    private AudioEncodeConfig() {

    }

    String getCodecName() {
        return codecName;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    AudioPlaybackCaptureConfiguration getCaptureConfiguration() {
        return captureConfiguration;
    }

    MediaFormat createMediaFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        // Only a channel count of exactly 2 picks the stereo mask and every other count picks
        // mono. With the default of 1, the result is CHANNEL_IN_MONO.
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);

        return format;
    }

    @Override
    public String toString() {
        return "AudioEncodeConfig{" +
                "codecName='" + codecName + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", bitRate=" + bitRate +
                ", sampleRate=" + sampleRate +
                ", channelCount=" + channelCount +
                ", aacProfile=" + aacProfile +
                '}';
    }

    public static class Builder {
        /**
         * build returns this same instance, so setter calls made after build also change the
         * config already returned.
         */
        private final AudioEncodeConfig config;

        public Builder() {
            this.config = new AudioEncodeConfig();
        }

        public Builder setCaptureConfiguration(AudioPlaybackCaptureConfiguration captureConfiguration) {
            config.captureConfiguration = captureConfiguration;
            return this;
        }

        public AudioEncodeConfig build() {
            return config;
        }
    }
}
