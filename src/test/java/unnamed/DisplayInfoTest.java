/*
 * Checks how DisplayInfo turns the resolution setting stored through RecordPrefs into video width,
 * height and pixel count. It also checks that a VideoEncodeConfig built from those values and the
 * fps setting gives the expected MediaFormat. The settings persist between the steps of the single
 * method, so each assertion depends on the setResolution call before it.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * xhdpi has a density of 2, so the 360×780 dp screen is the 720×1560 pixel display that the
 * expected sizes are derived from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class DisplayInfoTest {

    /**
     * A 720×1560 display: the resolution setting gives the short side, capped at the display's,
     * and the long side keeps 13:6.
     */
    @Test
    public void videoSizeAndFormatFollowSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // unset: min(720, display width)
        assertEquals(720, DisplayInfo.getVideoWidth(context));
        // The height is computed from the given width at 1560/720 = 13/6, so 720 × 13 / 6 = 1560.
        assertEquals(1560, DisplayInfo.getVideoHeight(context, 720));

        RecordPrefs.setResolution(context, "480P");
        assertEquals(480, DisplayInfo.getVideoWidth(context));
        // 480 × 13 / 6 = 1040.
        assertEquals(1040, DisplayInfo.getVideoHeight(context, 480));
        assertEquals(480 * 1040, DisplayInfo.getPixelCount(context));
        // the encoder's format, built as the recording service builds it from the settings
        RecordPrefs.setFps(context, "60FPS");
        MediaFormat format = new VideoEncodeConfig.Builder()
                .setSize(DisplayInfo.getVideoWidth(context), DisplayInfo.getVideoHeight(context, 480))
                .setBitRate(3744000).setFrameRate(RecordPrefs.getFpsValue(context)).build().toFormat();
        // toFormat is expected to set the MIME type to AVC and the colour format to surface input,
        // although the builder was given neither.
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
        assertEquals(480, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1040, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(3744000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        // The 60 comes from the "60FPS" setting through getFpsValue, not from a literal.
        assertEquals(60, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                format.getInteger(MediaFormat.KEY_COLOR_FORMAT));

        RecordPrefs.setResolution(context, "1080P");
        // 1080 is above the 720-pixel display width, so the width is capped at 720.
        assertEquals(720, DisplayInfo.getVideoWidth(context));

        // odd sizes are made even
        RecordPrefs.setResolution(context, "361P");
        // 361 is odd and is expected to drop to the even 360, whose height is 360 × 13 / 6 = 780.
        assertEquals(360, DisplayInfo.getVideoWidth(context));
        assertEquals(780, DisplayInfo.getVideoHeight(context, 360));
    }
}
