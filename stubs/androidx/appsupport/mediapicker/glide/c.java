// Stand-in for the media picker library's thumbnail signature (library not served; callers use its
// obfuscated name `c`): a Glide Key for a file path that also holds the file's size and modification time,
// so that a changed file gets a new thumbnail. A null path is allowed.
package androidx.appsupport.mediapicker.glide;

import com.bumptech.glide.load.Key;

import java.io.File;
import java.security.MessageDigest;

public class c implements Key {
    private final String key;

    public c(String path) {
        File file = path == null ? null : new File(path);
        key = file == null ? "" : path + '|' + file.length() + '|' + file.lastModified();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(key.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof c && key.equals(((c) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
