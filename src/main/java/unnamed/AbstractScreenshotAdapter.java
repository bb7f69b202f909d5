/*
 * Shows screenshot files in a list whose rows are either a storage header or a thumbnail row, and
 * keeps a multi-select set keyed by each Segment's title, which the code uses as a file path.
 * getItemType picks the header for DefaultSegment items, createNormalHolder inflates the matching
 * layout, and bindNormalItem fills it, borrowing the disk and estimate text from
 * AbstractVideoAdapter. A tap on the checkbox and a row click in selection mode both end in
 * updateSelection. selectItem and clearSelection change the set from outside, and other row
 * actions go to the subclass's onItemAction.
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

public abstract class AbstractScreenshotAdapter extends LoadingListAdapter<Segment> {

    /**
     * getItemType returns this value for header rows, and createNormalHolder and bindNormalItem
     * compare against it; the two row kinds stay apart only if the base getItemType never returns
     * 1 for a plain row.
     */
    private final int headerViewType = 1;

    private GlideRequests imageLoader;
    private ImageOptions requestOptions;
    private boolean selectionMode;
    /**
     * Titles of the checked screenshots; contains checks keep each title in the list at most once,
     * and getSelectedPaths hands out this live list.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<String>();

    protected AbstractScreenshotAdapter(Context context, ArrayList<Segment> list, GlideRequests loader, ImageOptions options) {
        super(context, list);

        this.imageLoader = loader;
        this.requestOptions = options;
    }

    @Override
    public long getItemId(int position) {
        // With stable ids the id is derived from the file: lastModified plus length when it
        // exists, e.g. 5,000 ms and 300 bytes give 5,300. A missing file or any exception falls
        // back to the title's hashCode, and a null segment or title falls back to the position.
        if (hasStableIds()) {
            Segment segment = getItem(position);
            if (segment != null && segment.getTitle() != null) {
                try {
                    File file = new File(segment.getTitle());

                    return file.exists() ? file.lastModified() + file.length() : segment.getTitle().hashCode();
                } catch (Throwable tr) {
                    return segment.getTitle().hashCode();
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

        View view = LayoutInflater.from(getContext()).inflate(R.layout.simple_my_screenshot_item, parent, false);
        return new ScreenshotHolder(view);
    }

    @Override
    public void bindNormalItem(final RecyclerView.ViewHolder viewHolder, int position) {
        // The cast is unchecked, so it relies on createNormalHolder having built a HeaderHolder
        // for the same type value.
        if (getItemType(position) == headerViewType) {
            HeaderHolder holder = (HeaderHolder) viewHolder;
            holder.freeSpaceText.setText(AbstractVideoAdapter.getDiskInfoText(getContext()));
            holder.estimateText.setText(AbstractVideoAdapter.getEstimateText(getContext()));
        } else {
            final Segment segment = getItem(position);
            if (segment != null) {
                ScreenshotHolder holder = (ScreenshotHolder) viewHolder;
                // The title is used both as the image source and as the argument to c for the
                // request signature.
                imageLoader.load(segment.getTitle())
                        .apply(requestOptions)
                        .signature(new c(segment.getTitle()))
                        .into(holder.coverImage);

                // Only the more button gets this listener. The adapter position is read at click
                // time, not the position captured at bind time, so it follows later moves.
                View.OnClickListener itemAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemAction(view, segment, viewHolder.getAdapterPosition());
                    }
                };
                holder.moreButton.setOnClickListener(itemAction);

                // 设置标题栏
                holder.titleText.setText(segment.getArtist());

                // 多选模式
                holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                holder.moreButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);

                // 多选模式
                holder.checkBox.setChecked(selectedPaths.contains(segment.getTitle()));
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
        // Base handling runs first. In selection mode the row's checkbox is then toggled by hand
        // and the set is updated from its new state, so row taps and box taps keep the same
        // selection.
        super.onItemClick(viewHolder, view, position);

        Segment segment = getItem(position);
        if (isSelectionMode() && segment != null) {
            if (viewHolder instanceof ScreenshotHolder) {
                ScreenshotHolder holder = (ScreenshotHolder) viewHolder;
                holder.checkBox.toggle();
                updateSelection(holder.checkBox, segment);
            }
        }
    }

    private void updateSelection(CompoundButton buttonView, Segment segment) {
        // Nothing is recorded outside selection mode or for null arguments, and any exception is
        // swallowed.
        if (selectionMode && buttonView != null && segment != null) {
            try {
                if (buttonView.isChecked()) {
                    if (!selectedPaths.contains(segment.getTitle())) {
                        selectedPaths.add(segment.getTitle());
                    }
                } else {
                    selectedPaths.remove(segment.getTitle());
                }
            } catch (Throwable tr) {
            }
        }
    }

    protected abstract void onItemAction(View view, Segment segment, int itemPos);

    /**
     * Unlike updateSelection, this adds whether or not selection mode is on and never removes. A
     * null title, or one already present, does nothing; update sends notifyItemChanged with
     * payload 1 for this row only.
     */
    public void selectItem(int position, boolean update) {
        Segment segment = getItem(position);
        if (segment != null && segment.getTitle() != null && !selectedPaths.contains(segment.getTitle())) {
            selectedPaths.add(segment.getTitle());

            if (update) {
                notifyItemChanged(position, 1);
            }
        }
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    public void clearSelection() {
        // notifyDataSetChanged rebinds every row, so each checkbox is set again from the now empty
        // list.
        selectedPaths.clear();
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; rows show or hide the checkbox and the more button at their next bind,
     * for example after refresh.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Only notifies the move; the list order is not changed here, so the caller reorders the data
     * itself.
     */
    public void moveItem(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * 截图项布局Holder
     */
    private static class ScreenshotHolder extends ItemListAdapter.ItemHolder {
        private ImageView coverImage;
        private CheckBox checkBox;
        private TextView titleText;
        private ImageView moreButton;

        ScreenshotHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.img_cover);
            checkBox = itemView.findViewById(R.id.mp_checkbox);
            titleText = itemView.findViewById(R.id.text_title);
            moreButton = itemView.findViewById(R.id.img_more_handle);
        }
    }

    /**
     * 顶部信息布局Holder
     */
    private static class HeaderHolder extends ItemListAdapter.ItemHolder {
        private TextView freeSpaceText;
        private TextView estimateText;

        HeaderHolder(View itemView) {
            super(itemView);
            freeSpaceText = itemView.findViewById(R.id.text_free_space);
            estimateText = itemView.findViewById(R.id.text_estimate);
        }
    }
}
