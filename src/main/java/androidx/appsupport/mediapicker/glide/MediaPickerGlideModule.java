/*
 * Glide module that teaches Glide to load cover art for audio items. A factory builds a loader
 * that accepts items whose path ends in mp3. The loader hands each item to a fetcher that reads
 * the embedded picture and otherwise looks for a cover image beside the file. An optional static
 * extension receives the same registration, options and manifest-parsing hooks, so an app can add
 * its own configuration through this one module.
 */
package androidx.appsupport.mediapicker.glide;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * 加载音频资源封面
 * */
@GlideModule
public class MediaPickerGlideModule extends AppGlideModule {

    /**
     * Set at most once, and the first non-null value wins. Glide calls the hooks below while
     * building its instance, so an extension set after that has no effect on it.
     */
    private static GlideExtension extension;

    public static void setExtension(GlideExtension ext) {
        if (extension == null && ext != null) {
            extension = ext;
        }
    }

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        // Maps AudioItem models to InputStream data, which Glide then decodes as an image like any
        // other stream.
        registry.append(AudioItem.class, InputStream.class, new AudioCoverLoaderFactory(context));
        if (extension != null) {
            extension.registerComponents(context, glide, registry);
        }
    }

    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        super.applyOptions(context, builder);
        if (extension != null) {
            extension.applyOptions(context, builder);
        }
    }

    @Override
    public boolean isManifestParsingEnabled() {
        if (extension != null) {
            return extension.isManifestParsingEnabled();
        } else {
            return super.isManifestParsingEnabled();
        }
    }

    static class AudioCoverLoader implements ModelLoader<AudioItem, InputStream> {
        private final Context context;
        private final List<String> supportedExtensions = Collections.singletonList("mp3");

        private AudioCoverLoader(Context context) {
            this.context = context;
        }

        // 判断支持的类型
        // 通过这个判断，Glide也就知道了这个图片资源可以从当前的Loader加载
        private boolean isSupported(String filename) {
            // Matching is a case-sensitive suffix test without the dot: "a.mp3" and "amp3" pass,
            // "a.MP3" does not, and a null or empty path is rejected.
            if (TextUtils.isEmpty(filename)) {
                return false;
            }
            for (String ext : supportedExtensions) {
                if (filename.endsWith(ext)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public ModelLoader.LoadData<InputStream> buildLoadData(AudioItem model, int width, int height, Options options) {
            // Width, height and options are ignored, and the item itself is passed as the source
            // key Glide uses for caching.
            return new ModelLoader.LoadData<>(model, new AlbumCoverFetcher(context, model));
        }

        @Override
        public boolean handles(AudioItem model) {
            return isSupported(model.getPath());
        }
    }

    static class AudioCoverLoaderFactory implements ModelLoaderFactory<AudioItem, InputStream> {
        private final Context context;

        private AudioCoverLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public void teardown() {
            // do nothing
        }

        @Override
        public ModelLoader<AudioItem, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new AudioCoverLoader(context);
        }
    }

    static class AlbumCoverFetcher implements DataFetcher<InputStream> {
        private final Context context;
        private final AudioItem audioItem;
        private final String[] coverFileNames = new String[]{"cover.jpg", "album.jpg", "folder.jpg", "Cover.jpg", "Album.jpg", "AlbumArtSmall.jpg", "Folder.jpg"};
        /**
         * Kept so that cleanup can close the stream Glide received, whichever branch opened it.
         */
        private InputStream currentStream;

        AlbumCoverFetcher(Context context, AudioItem audioItem) {
            this.context = context;
            this.audioItem = audioItem;
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public void cleanup() {
            try {
                if (currentStream != null) {
                    currentStream.close();
                }
            } catch (Throwable ignore) {
                // ignore
            }
        }

        /**
         * There is nothing to interrupt, because all the work happens synchronously inside
         * loadData.
         */
        @Override
        public void cancel() {
            // do nothing
        }

        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            return com.bumptech.glide.load.DataSource.LOCAL;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super InputStream> callback) {
            MediaMetadataRetriever metadataRetriever = null;
            try {
                metadataRetriever = new MediaMetadataRetriever();
                // From Android 10 a raw file path may not be readable directly, so the item's id
                // is resolved to a MediaStore content URI instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10 及以上版本的兼容
                    Uri providerUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioItem.getId());
                    metadataRetriever.setDataSource(context, providerUri);
                } else {
                    metadataRetriever.setDataSource(audioItem.getPath());
                }

                // Embedded art wins, and the sibling image files are tried only when the file
                // holds no picture.
                byte[] picture = metadataRetriever.getEmbeddedPicture();
                if (picture != null) {
                    currentStream = new ByteArrayInputStream(picture);
                    callback.onDataReady(currentStream);
                } else {
                    // 查找同目录下的封面图片文件
                    currentStream = findCoverFile(audioItem.getPath());
                    if (currentStream != null) {
                        callback.onDataReady(currentStream);
                    } else {
                        // A missing cover is reported as a failed load rather than an empty
                        // result.
                        callback.onLoadFailed(new FileNotFoundException("not cover art for audio"));
                    }
                }
            } catch (Throwable ex) {
                // Any error, including one from setDataSource or from opening a cover file, goes
                // to the callback instead of propagating, and only its message is carried over.
                callback.onLoadFailed(new Exception(ex.getMessage()));
            } finally {
                // The retriever is released on every path, whether the load succeeded or failed.
                try {
                    if (metadataRetriever != null) {
                        metadataRetriever.release();
                    }
                } catch (Throwable ignore) {
                    // ignore
                }
            }
        }

        /**
         * Tries the names in array order in the audio file's folder and opens the first that
         * exists; the array lists both letter cases because file lookups can be case-sensitive. It
         * always uses the path, even on Android 10+ where the metadata came from the content URI.
         */
        private InputStream findCoverFile(String audioPath) throws FileNotFoundException {
            File directory = new File(audioPath).getParentFile();

            for (String fileName : coverFileNames) {
                File file = new File(directory, fileName);
                if (file.exists()) {
                    return new FileInputStream(file);
                }
            }
            return null;
        }
    }
}
