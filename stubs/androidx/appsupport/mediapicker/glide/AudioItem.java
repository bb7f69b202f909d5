// Stand-in for the media picker library's AudioItem (library not served): a picked audio row (MediaStore id
// and file path), the Glide model whose cover MediaPickerGlideModule loads and, as a Key, its cache key.
package androidx.appsupport.mediapicker.glide;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public class AudioItem implements Key {
    private final long id;
    private final String path;

    public AudioItem(long id, String path) {
        this.id = id;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((id + "|" + path).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioItem && id == ((AudioItem) o).id && String.valueOf(path).equals(String.valueOf(((AudioItem) o).path));
    }

    @Override
    public int hashCode() {
        return String.valueOf(path).hashCode() * 31 + (int) id;
    }
}
