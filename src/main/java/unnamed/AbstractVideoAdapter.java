/*
 * Shows recorded video files as rows with a thumbnail, name, duration, size and description, under
 * an optional storage header, and keeps a multi-select set keyed by each ScheduledSegment's path.
 * getItemType picks the header for DefaultSegment items, createNormalHolder inflates the matching
 * layout, and bindNormalItem fills it. Checkbox taps and row clicks in selection mode both update
 * the set through updateSelection, while play, share and more taps go to the subclass's
 * onItemAction. The static getDiskInfoText and getEstimateText build the header text from
 * StorageInfo, RecordPrefs and DisplayInfo, and the screenshot adapter uses them too.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appsupport.mediapicker.glide.GlideRequests;
import androidx.appsupport.mediapicker.glide.c;
import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractVideoAdapter extends LoadingListAdapter<ScheduledSegment> {

    /**
     * getItemType returns this value for header rows; plain rows stay apart only if the base
     * getItemType never returns 1 for them.
     */
    private final int headerViewType = 1;

    private GlideRequests imageLoader;
    private ImageOptions requestOptions;
    private boolean selectionMode;
    /**
     * Paths of the checked videos, each at most once, handed out live by getSelectedPaths.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<String>();

    protected AbstractVideoAdapter(Context context, ArrayList<ScheduledSegment> list, GlideRequests loader, ImageOptions options) {
        super(context, list);

        this.imageLoader = loader;
        this.requestOptions = options;
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the file: lastModified plus length when the file exists (e.g. 8,000
        // ms and 2,000 bytes give 10,000). A missing file or an exception falls back to the path's
        // hashCode, and a null segment or path falls back to the position.
        if (hasStableIds()) {
            ScheduledSegment segment = getItem(position);
            if (segment != null && segment.getPath() != null) {
                try {
                    File file = new File(segment.getPath());
                    return file.exists() ? file.lastModified() + file.length() : segment.getPath().hashCode();
                } catch (Throwable tr) {
                    return segment.getPath().hashCode();
                }
            }
            return position;
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public int getItemType(int position) {
        final Object item = getItem(position);
        if (item instanceof DefaultSegment) {
            return headerViewType;
        }
        return super.getItemType(position);
    }

    @Override
    public ItemHolder createNormalHolder(ViewGroup parent, int viewType) {
        if (viewType == headerViewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_header_item, parent, false);
            return new HeaderHolder(view);
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.simple_my_video_item, parent, false);
        return new VideoHolder(view);
    }

    @Override
    public void bindNormalItem(final RecyclerView.ViewHolder viewHolder, int position) {
        // The unchecked cast relies on createNormalHolder having made a HeaderHolder for this same
        // type value.
        if (getItemType(position) == headerViewType) {
            HeaderHolder holder = (HeaderHolder) viewHolder;
            holder.freeSpaceText.setText(getDiskInfoText(getContext()));
            holder.estimateText.setText(getEstimateText(getContext()));
        } else {
            final ScheduledSegment segment = getItem(position);
            if (segment != null) {
                VideoHolder holder = (VideoHolder) viewHolder;
                imageLoader.load(segment.getPath())
                        .apply(requestOptions)
                        .signature(new c(segment.getPath()))
                        .into(holder.coverImage);

                // 视频属性访问
                holder.titleText.setText(segment.getName());
                // A duration of zero or less shows --:-- instead of going through TimeFormatter.
                holder.durationText.setText(segment.getDuration() <= 0 ? "--:--" : TimeFormatter.format(segment.getDuration()));
                holder.fileSizeText.setText(StringUtils.formatFileSize(segment.getSize()));
                holder.resolutionText.setText(segment.getDescription());

                // 视频操作访问
                View.OnClickListener itemAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemAction(view, segment, viewHolder.getAdapterPosition());
                    }
                };
                holder.playButton.setOnClickListener(itemAction);
                holder.shareButton.setOnClickListener(itemAction);
                holder.moreButton.setOnClickListener(itemAction);

                // 多选模式
                holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                // In selection mode share and more are hidden, but play stays visible and still
                // reaches onItemAction.
                holder.shareButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
                holder.moreButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);

                // 多选模式
                holder.checkBox.setChecked(selectedPaths.contains(segment.getPath()));
                // 复选框状态更新
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateSelection((CompoundButton) view, segment);

                        if (getListener() != null) {
                            getListener().onItemClick(view, viewHolder.getAdapterPosition());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, View view, int position) {
        // After base handling, a row click in selection mode toggles the checkbox by hand and
        // updates the set from it, matching what a direct box tap does.
        super.onItemClick(viewHolder, view, position);

        ScheduledSegment segment = getItem(position);
        if (isSelectionMode() && segment != null) {
            if (viewHolder instanceof VideoHolder) {
                VideoHolder holder = (VideoHolder) viewHolder;
                holder.checkBox.toggle();
                updateSelection(holder.checkBox, segment);
            }
        }
    }

    private void updateSelection(CompoundButton buttonView, ScheduledSegment segment) {
        // Changes are recorded only in selection mode and with non-null arguments; exceptions are
        // swallowed.
        if (selectionMode && buttonView != null && segment != null) {
            try {
                if (buttonView.isChecked()) {
                    if (!selectedPaths.contains(segment.getPath())) {
                        selectedPaths.add(segment.getPath());
                    }
                } else {
                    selectedPaths.remove(segment.getPath());
                }
            } catch (Throwable tr) {
            }
        }
    }

    protected abstract void onItemAction(View view, ScheduledSegment segment, int itemPos);

    /**
     * Adds even when selection mode is off and never removes. A null path or one already present
     * is a no-op; update refreshes only this row, with payload 1.
     */
    public void selectItem(int position, boolean update) {
        ScheduledSegment segment = getItem(position);
        if (segment != null && segment.getPath() != null && !selectedPaths.contains(segment.getPath())) {
            selectedPaths.add(segment.getPath());

            if (update) {
                notifyItemChanged(position, 1);
            }
        }
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    public void clearSelection() {
        // Every row is rebound, so every checkbox clears.
        selectedPaths.clear();
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        // Stores the flag only; rows change their controls at their next bind.
        this.selectionMode = selectionMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * 视频项布局Holder
     */
    private static class VideoHolder extends ItemHolder {
        private ImageView coverImage;
        private ImageView playButton;
        private TextView titleText;
        private TextView durationText;
        private TextView fileSizeText;
        private TextView resolutionText;
        private CheckBox checkBox;
        private ImageView moreButton;
        private ImageView shareButton;

        VideoHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.img_cover);
            playButton = itemView.findViewById(R.id.btn_play);
            titleText = itemView.findViewById(R.id.text_title);
            durationText = itemView.findViewById(R.id.text_duration);
            fileSizeText = itemView.findViewById(R.id.text_file_size);
            resolutionText = itemView.findViewById(R.id.text_resolution);
            checkBox = itemView.findViewById(R.id.mp_checkbox);
            moreButton = itemView.findViewById(R.id.img_more_handle);
            shareButton = itemView.findViewById(R.id.img_share);
        }
    }

    /**
     * 顶部信息布局Holder
     */
    private static class HeaderHolder extends ItemHolder {
        private TextView freeSpaceText;
        private TextView estimateText;

        HeaderHolder(View itemView) {
            super(itemView);
            freeSpaceText = itemView.findViewById(R.id.text_free_space);
            estimateText = itemView.findViewById(R.id.text_estimate);
        }
    }

    /**
     * Free and total space are both passed through StringUtils.formatFileSize into text_disk_info.
     */
    static String getDiskInfoText(Context context) {
        return context.getString(R.string.text_disk_info,
                StringUtils.formatFileSize(StorageInfo.getFreeSpace(context)),
                StringUtils.formatFileSize(StorageInfo.getTotalSpace(context)));
    }

    static String getEstimateText(Context context) {
        long freeSize = StorageInfo.getFreeSpace(context);
        int fps = RecordPrefs.getFpsValue(context);
        // Works out a rate as pixel count times fps times 0.25, then scales it by quality: 1
        // multiplies by 1.5, 3 divides by 1.5, and any other value leaves it as is. E.g. 1,000,000
        // pixels at 30 fps give 7,500,000, and quality 1 raises that to 11,250,000.
        float bits = DisplayInfo.getPixelCount(context) * fps * 0.25f;

        int quality = RecordPrefs.getQuality(context);
        if (quality == 1) {
            bits *= 1.5f;
        } else if (quality == 3) {
            bits /= 1.5f;
        }

        // Free bytes times 8, divided by that rate, is truncated to a long and formatted; e.g.
        // 1,000,000,000 free bytes over 11,250,000 gives 711.
        return context.getString(R.string.text_estimate_record, TimeFormatter.format(null, (long) (freeSize * 8.0f / bits)));
    }
}
