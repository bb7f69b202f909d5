/*
 * Glide cache key built from an ApplicationInfo, with an optional label and timestamp. Only the
 * ApplicationInfo shapes its identity: equals, hashCode and the disk-cache digest ignore label and
 * timestamp, which are simply carried for callers.
 */
package unnamed;

import android.content.pm.ApplicationInfo;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class AppIconCacheKey implements Key {
    private ApplicationInfo appInfo;
    private CharSequence label;
    private long timestamp;
    public AppIconCacheKey(CharSequence label, ApplicationInfo appInfo) {
        this(label, 0, appInfo);
    }
    public AppIconCacheKey(CharSequence label, long timestamp, ApplicationInfo info) {
        this.label = label;
        this.timestamp = timestamp;
        this.appInfo = info;
    }
    public CharSequence getLabel() {
        return label;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public ApplicationInfo getAppInfo() {
        return appInfo;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppIconCacheKey that = (AppIconCacheKey) o;
        // Keys are equal only when they hold the very same ApplicationInfo instance; the
        // packageName comparison then runs on that shared object.
        if (appInfo != that.appInfo) return false;
        return appInfo.packageName.equals(that.appInfo.packageName);
    }

    @Override
    public int hashCode() {
        // Example: a package name hashing to 100 with targetSdkVersion 33 gives 100 * 31 + 33 =
        // 3133.
        return appInfo.packageName.hashCode() * 31 + appInfo.targetSdkVersion;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The 12-byte buffer holds targetSdkVersion big-endian in its first four bytes, followed
        // by eight zero bytes. For example, 30 becomes 00 00 00 1E and then eight zeros. The
        // package name follows in Key's CHARSET.
        byte[] data = ByteBuffer.allocate(12).putInt(appInfo.targetSdkVersion).array();
        messageDigest.update(data);
        messageDigest.update(appInfo.packageName.getBytes(CHARSET));
    }
}
