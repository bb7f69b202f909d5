package unnamed;

import android.media.MediaExtractor;
import android.media.MediaFormat;

public class MediaTrackUtils {

    /** The format of the first track whose MIME type starts with "video/", or null. */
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
