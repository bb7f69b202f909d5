/*
 * Binds a list of AppItem entries into rows inflated from a layout resource that the subclass
 * supplies. Each row shows an icon loaded through GlideRequests with the shared ImageOptions, a
 * title and an action label. The label reads open when AppUtils finds a launch intent for the
 * item's package and install otherwise. Tapping the label hands the view and the item to the
 * subclass's onActionClick, which decides what happens next.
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

import java.util.ArrayList;

public abstract class AbstractAppAdapter extends LoadingListAdapter<AppItem> {

    private GlideRequests imageLoader;
    private ImageOptions requestOptions;
    private int layoutResId;

    /**
     * resId is inflated for every row, so that layout needs views with ids image_thumb, title and
     * text_install, or the holder's fields stay null.
     */
    protected AbstractAppAdapter(Context context, GlideRequests loader, ImageOptions options, int resId, ArrayList<AppItem> list) {
        super(context, list);
        this.imageLoader = loader;
        this.requestOptions = options;
        this.layoutResId = resId;
    }

    @Override
    public ItemHolder createNormalHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        return new AppHolder(view);
    }

    @Override
    public void bindNormalItem(RecyclerView.ViewHolder holder, int position) {
        final AppItem item = getItem(position);
        // Null items, and holders of any other type, are left unbound, so the recycled row keeps
        // whatever it last showed.
        if (item != null) {
            if (holder instanceof AppHolder) {
                AppHolder hld = (AppHolder) holder;
                boolean installed = AppUtils.hasLaunchIntent(getContext(), item.getPackageName());

                // 名称属性访问
                hld.titleText.setText(item.getTitle());
                hld.installText.setText(installed ? R.string.dialog_button_open : R.string.dialog_button_install);
                // A new listener is set on every bind, so a recycled row always acts on the item
                // it now shows, which it captures through the final local.
                hld.installText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActionClick(v, item);
                    }
                });

                // 加载封面
                imageLoader.load(item.getIconUrl())
                        .apply(requestOptions)
                        .into(hld.thumbnail);
            }
        }
    }

    public abstract void onActionClick(View view, AppItem item);

    private static class AppHolder extends ItemHolder {
        private ImageView thumbnail;
        private TextView titleText;
        private TextView installText;

        AppHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image_thumb);
            titleText = itemView.findViewById(R.id.title);
            installText = itemView.findViewById(R.id.text_install);
        }
    }
}
