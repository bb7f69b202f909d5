/*
 * Video MediaEncoder fed through a Surface. Its format comes from VideoEncodeConfig, and
 * configureEncoder creates the input surface that ScreenRecorder routes the display into.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

class VideoEncoder extends MediaEncoder {
    private Surface inputSurface;
    private VideoEncodeConfig config;

    VideoEncoder(VideoEncodeConfig config) {
        super(config.getCodecName());
        this.config = config;
    }

    @Override
    protected void configureEncoder(MediaCodec codec) {
        inputSurface = codec.createInputSurface();
    }

    @Override
    protected MediaFormat createFormat() {
        return config.toFormat();
    }

    /**
     * Throws until configureEncoder has run; ScreenRecorder calls it right after prepare().
     */
    Surface getInputSurface() {
        if (inputSurface == null)
            throw new IllegalStateException("doesn't prepare()");
        return inputSurface;
    }

    @Override
    public void release() {
        // Any surface release error is swallowed and the field is nulled, so later getInputSurface
        // calls throw.
        super.release();
        if (null != inputSurface) {
            try {
                inputSurface.release();
            } catch (Throwable ignored) { }
            this.inputSurface = null;
        }
    }

    VideoEncodeConfig getConfig() {
        return config;
    }
}
