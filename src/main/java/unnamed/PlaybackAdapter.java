/*
 * Lists app entries as a label and an icon. Each row's icon is requested from GlideRequests with
 * an AppIconCacheKey built from the item's label and app info, styled by the shared ImageOptions.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appsupport.mediapicker.glide.GlideRequests;
import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;

public class PlaybackAdapter extends LoadingListAdapter<AppIconCacheKey> {

    private GlideRequests imageLoader;
    private ImageOptions requestOptions;

    public PlaybackAdapter(Context context, GlideRequests loader, ImageOptions options) {
        // Only the context goes to the base class; no initial list is passed.
        super(context);
        this.imageLoader = loader;
        this.requestOptions = options;
    }

    @Override
    public ItemHolder createNormalHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.simple_playback_capture_item, parent, false);
        return new ThumbHolder(view);
    }

    @Override
    public void bindNormalItem(RecyclerView.ViewHolder holder, int position) {
        final AppIconCacheKey item = getItem(position);
        if (item != null) {
            if (holder instanceof ThumbHolder) {
                ThumbHolder hld = (ThumbHolder) holder;
                hld.titleText.setText(item.getLabel());
                // A new key is built on each bind from the label and app info instead of passing
                // item itself, so the request carries just those two values.
                imageLoader.load(new AppIconCacheKey(item.getLabel(), item.getAppInfo())).apply(requestOptions).into(hld.thumbnail);
            }
        }
    }

    private static class ThumbHolder extends ItemHolder {

        private ImageView thumbnail;
        private TextView titleText;

        ThumbHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image_thumb);
            titleText = itemView.findViewById(R.id.title);
        }
    }
}
