package unnamed;

import android.content.Context;

/**
 * Hook run by OverlayActivity once a recording is finished, after the watermark is hidden and
 * before the file is scanned. Nothing in the app tells of work to do at that point, so it does
 * none.
 */
public class ScreenRecordHelper {

    public static void onCompleted(Context context) {
    }
}
