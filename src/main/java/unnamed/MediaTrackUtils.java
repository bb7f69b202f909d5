package unnamed;

import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * Track lookups on a MediaExtractor whose data source is already set.
 */
public class MediaTrackUtils {

    /**
     * The format of the first track whose mime type starts with "video/", or null when there is
     * none.
     */
    public static MediaFormat findVideoFormat(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return format;
            }
        }
        return null;
    }
}
