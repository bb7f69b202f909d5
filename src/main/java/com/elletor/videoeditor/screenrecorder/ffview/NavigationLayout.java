/*
 * Bottom toolbar: a FrameLayout holding a centred horizontal RecyclerView of nine fixed tool
 * entries. Each entry is identified by its icon drawable id, which also serves as the item's view
 * id and as the result of getItemIdAt. The adapter owns the selected index. A tap only reports the
 * old index, the tapped position and the icon id to the NavigationListener; the host must call
 * setSelectedIndex to move the highlight.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationLayout extends FrameLayout {
    /**
     * Filled once in setupViews; list order defines the indices used for selection.
     */
    private final List<NavItem> items = new ArrayList<>();
    private NavAdapter adapter;
    private NavigationListener navigationListener;

    public NavigationLayout(Context context) {
        this(context, null);
    }

    public NavigationLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    public NavigationLayout(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews(context);
    }

    /**
     * Every constructor reaches this exactly once, either directly or through the three-argument
     * constructor.
     */
    private void setupViews(Context context) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL,
                false));
        // The tool list never changes size, so a fixed size is declared.
        recyclerView.setHasFixedSize(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Wrap-content plus centre gravity centres the row when it fits and lets it scroll when it
        // does not.
        params.gravity = Gravity.CENTER;
        addView(recyclerView, params);
        // Indices follow insertion order: 0 is trim, and 8 is the last entry.
        items.add(new NavItem(R.drawable.ic_action_trim_video, context.getString(R.string.navi_text_trim_video)));
        items.add(new NavItem(R.drawable.ic_action_cut_middle, context.getString(R.string.navi_text_cut_middle)));
        items.add(new NavItem(R.drawable.ic_action_concat_audio, context.getString(R.string.navi_text_edit_video)));
        items.add(new NavItem(R.drawable.ic_camera_enhance_black_24dp, context.getString(R.string.navi_text_capture_image)));
        items.add(new NavItem(R.drawable.ic_crop_black_24dp, context.getString(R.string.navi_text_crop_video)));
        items.add(new NavItem(R.drawable.ic_slow_motion_video_black_24dp, context.getString(R.string.navi_text_slow_motion)));
        items.add(new NavItem(R.drawable.ic_rotate_90_degrees_ccw_black_24dp, context.getString(R.string.navi_text_rotate)));
        items.add(new NavItem(R.drawable.ic_action_concat_video, context.getString(R.string.navi_text_concat_video)));
        items.add(new NavItem(R.drawable.ic_more_horiz_black_24dp, context.getString(R.string.navi_text_more)));
        adapter = new NavAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * The index is passed on unchecked, with no range test.
     */
    public void setSelectedIndex(int index) {
        if(adapter != null)
            adapter.select(index);
    }

    public int getSelectedIndex() {
        // Falls back to 0 only if the adapter is missing, which cannot happen after setupViews has
        // run.
        return adapter != null ? adapter.selectedIndex : 0;
    }

    /**
     * Example: an index of 9 or -1 lies outside the nine entries and yields 0.
     */
    public int getItemIdAt(int index) {
        if(index >= 0 && index < items.size()) {
            return items.get(index).iconRes;
        }
        return 0;
    }

    /**
     * The icon id of the selected entry, which is how callers identify the active tool.
     */
    public int getItemId() {
        return getItemIdAt(getSelectedIndex());
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    private class NavItem {
        private String label;
        private int iconRes;

        NavItem(int iconRes, String label) {
            this.iconRes = iconRes;
            this.label = label;
        }
    }

    private class NavAdapter extends RecyclerView.Adapter {
        /**
         * Translucent black for unselected icons and labels.
         */
        private int unselectedColor = 0x8A000000;
        private int primaryColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        /**
         * The primary colour's RGB with alpha 48 of 255, used as a faint background behind the
         * selected entry.
         */
        private int highlightColor = Color.argb(48, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
        private ColorStateList selectedTint = ColorStateList.valueOf(primaryColor);
        private ColorStateList unselectedTint = ColorStateList.valueOf(unselectedColor);
        /**
         * Initializers run when the adapter is built, reading colours from the outer layout's
         * context.
         */
        private int selectedIndex = 0;

        public NavAdapter() {

        }

        @Override
        public long getItemId(int position) {
            // When hasStableIds() holds, the stable id is the icon resource, the same value bindItem sets as
            // the view id.
            if (hasStableIds()) {
                // setHasStableIds is never called in this class, so this branch is not taken and
                // the base id is returned.
                return items.get(position).iconRes;
            }
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }

        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(getContext()).
                    inflate(R.layout.navigation_tools_item, parent, false));
        }

        public void bindItem(final ItemHolder holder, int position) {
            final NavItem item = items.get(position);
            if(item != null) {
                holder.icon.setImageResource(item.iconRes);
                holder.desc.setText(item.label);
                // Using the icon id as the view id lets the entry be found by tool identity rather
                // than by position.
                holder.itemView.setId(item.iconRes);
                // The selected entry gets the primary tint, label colour and faint background; the
                // others are reset, because recycled holders keep their old styling.
                if(selectedIndex == position) {
                    ImageViewCompat.setImageTintList(holder.icon, selectedTint);
                    holder.desc.setTextColor(primaryColor);
                    holder.background.setBackgroundColor(highlightColor);
                } else {
                    ImageViewCompat.setImageTintList(holder.icon, unselectedTint);
                    holder.desc.setTextColor(unselectedColor);
                    holder.background.setBackgroundColor(Color.TRANSPARENT);
                }
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(navigationListener != null) {
                            try {
                                // selectedIndex is still the previous selection here, and the
                                // position is read when the click happens, so it reflects any
                                // reordering since binding; exceptions from the listener are
                                // caught.
                                navigationListener.onNavigationItemClick(NavigationLayout.this, selectedIndex, holder.getAdapterPosition(),
                                        item.iconRes);
                            } catch (Throwable e) {}
                        }
                    }
                });
            }
        }

        /**
         * Takes a list position, with no range check. notifyItemChanged is called for
         * both the previous and the new position.
         */
        void select(int position) {
            // Re-selecting the current index skips the rebind.
            if(selectedIndex != position) {
                int oldIndex = selectedIndex;
                selectedIndex = position;
                notifyItemChanged(oldIndex);
                notifyItemChanged(selectedIndex);
            }
        }
    }

    /**
     * A static holder, so it keeps no reference to the outer layout; the three child views are
     * looked up once per holder.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        private View background;
        private ImageView icon;
        private TextView desc;

        ItemHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.background);
            icon = itemView.findViewById(R.id.icon);
            desc = itemView.findViewById(R.id.desc);
        }
    }
}
