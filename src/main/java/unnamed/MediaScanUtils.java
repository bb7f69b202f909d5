/*
 * Hands paths to MediaScannerConnection with the application context, so the scan is not tied to
 * the caller's lifecycle; null or empty input is skipped.
 */
package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.List;

/**
 * Tells the media index that files were added, changed or deleted.
 */
public class MediaScanUtils {

    public static void scanFile(Context context, String path) {
        if (path != null) {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
        }
    }

    public static void scanFile(Context context, File file) {
        if (file != null) {
            scanFile(context, file.getPath());
        }
    }

    public static void scanFiles(Context context, List<String> paths) {
        if (!ListUtils.isEmpty(paths)) {
            // All the paths go in one scan request, with no MIME types and no completion callback.
            MediaScannerConnection.scanFile(context.getApplicationContext(), paths.toArray(new String[0]), null, null);
        }
    }
}
