package unnamed;

import com.bumptech.glide.request.RequestOptions;

/** Glide request options under the name the list adapters use. */
public class ImageOptions extends RequestOptions {
}
