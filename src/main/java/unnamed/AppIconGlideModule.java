/*
 * Registers a Glide loader that turns an AppIconCacheKey model into a Drawable holding that app's
 * icon, read from the PackageManager. The factory creates the loader and the loader creates one
 * fetcher per load. The loader first filters out keys without an ApplicationInfo. The fetcher then
 * loads the icon right away inside loadData and reports success or failure through Glide's
 * callback.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.LibraryGlideModule;

@GlideModule
public class AppIconGlideModule extends LibraryGlideModule {

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        //register factory
        registry.append(AppIconCacheKey.class,
                Drawable.class,
                new AppIconModelLoaderFactory(context));
    }

    class AppIconModelLoaderFactory implements ModelLoaderFactory<AppIconCacheKey, Drawable> {

        private Context context;

        AppIconModelLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<AppIconCacheKey, Drawable> build(MultiModelLoaderFactory factory) {
            return new AppIconModelLoader(context);
        }

        @Override
        public void teardown() {
            //if need you can implement any cleanup here
        }
    }

    class AppIconModelLoader implements ModelLoader<AppIconCacheKey, Drawable> {
        private Context context;

        AppIconModelLoader(Context context) {
            this.context = context;
        }

        @Override
        public boolean handles(AppIconCacheKey appIconCacheKey) {
            // Keys whose ApplicationInfo is null are declined here, so Glide does not choose this
            // loader for them.
            return appIconCacheKey.getAppInfo() != null;
        }

        @Override
        public LoadData<Drawable> buildLoadData(AppIconCacheKey model, int width, int height, com.bumptech.glide.load.Options options) {
            // The model itself is the cache key, so its equals and hashCode decide cache hits.
            // Width, height and options are not used, so the icon comes back at whatever size
            // loadIcon gives.
            return new LoadData<>(model, new AppIconFetcher(context, model));
        }
    }

    class AppIconFetcher implements DataFetcher<Drawable> {
        private final PackageManager packageManager;
        private AppIconCacheKey model;
        private Drawable icon;

        AppIconFetcher(Context context, AppIconCacheKey model) {
            this.packageManager = context.getPackageManager();
            this.model = model;
        }

        @Override
        public void cancel() {
        }

        @Override
        public void loadData(com.bumptech.glide.Priority priority, DataFetcher.DataCallback<? super Drawable> callback) {
            ApplicationInfo info = model.getAppInfo();
            // A null ApplicationInfo or PackageManager ends in onLoadFailed rather than an
            // exception, so Glide always receives exactly one callback.
            if (info != null && packageManager != null) {
                try {
                    // The icon is loaded within loadData before it returns, so cancel has no work
                    // still in progress to stop.
                    icon = info.loadIcon(packageManager);
                    if (icon != null) {
                        callback.onDataReady(icon);
                    } else {
                        callback.onLoadFailed(new Resources.NotFoundException("icon not found"));
                    }
                } catch (Throwable e) {
                    // Any Throwable, including errors, is passed on as a plain Exception that
                    // carries only the original message and not the original as its cause.
                    callback.onLoadFailed(new Exception(e.getMessage()));
                }
            } else {
                callback.onLoadFailed(new Resources.NotFoundException("ApplicationInfo must be not null"));
            }
        }

        @Override
        public void cleanup() {
            //implement any cleanup here
            if (this.icon != null) {
                // Clearing the field lets the fetcher release the icon once Glide has finished
                // with the load.
                icon = null;
            }
        }

        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            // LOCAL tells Glide the data came from the device and not from a remote source.
            return com.bumptech.glide.load.DataSource.LOCAL;
        }

        @Override
        public Class<Drawable> getDataClass() {
            return Drawable.class;
        }
    }

}
