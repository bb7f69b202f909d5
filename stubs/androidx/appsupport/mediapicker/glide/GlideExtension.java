// Stand-in for the media picker library's GlideExtension (library not served): the hook through which
// MediaPickerGlideModule.setExtension lets an app add its own Glide components and options.
package androidx.appsupport.mediapicker.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

public interface GlideExtension {
    void registerComponents(Context context, Glide glide, Registry registry);

    void applyOptions(Context context, GlideBuilder builder);

    boolean isManifestParsingEnabled();
}
