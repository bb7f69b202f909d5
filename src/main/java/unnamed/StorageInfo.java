/*
 * Asks StatFs about the directory StorageDirs gives for recordings and reports its available and
 * total bytes. Any Throwable from building or reading the StatFs turns into 0. getFreeSpace and
 * getTotalSpace only forward to the byte methods.
 */
package unnamed;

import android.content.Context;
import android.os.StatFs;

/**
 * Free and total bytes of the storage that recordings are saved to.
 */
public class StorageInfo {

    /**
     * A new StatFs on each call, so every figure reflects the storage at that moment.
     */
    private static StatFs statFs(Context context) {
        return new StatFs(StorageDirs.getStorageDir(context).getPath());
    }

    public static long getFreeBytes(Context context) {
        try {
            return statFs(context).getAvailableBytes();
        } catch (Throwable t) {
            // A failure reports 0 bytes, which is the same value a full volume gives.
            return 0;
        }
    }

    public static long getTotalBytes(Context context) {
        try {
            return statFs(context).getTotalBytes();
        } catch (Throwable t) {
            return 0;
        }
    }

    public static long getFreeSpace(Context context) {
        return getFreeBytes(context);
    }

    public static long getTotalSpace(Context context) {
        return getTotalBytes(context);
    }
}
