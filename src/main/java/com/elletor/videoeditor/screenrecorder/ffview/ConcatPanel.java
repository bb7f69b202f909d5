/*
 * Horizontal list of videos to join, with an add slot (an Integer 0) at each end and the videos
 * between. Tapping a slot records where a new video should go and reports the tap as an action.
 * The host then calls addItem with the chosen path. Long-press drags reorder the videos, and the
 * close button on the selected video removes it. Both keep currentIndex in step and report to
 * ConcatListener. At most 10 videos are allowed, and at least one always remains.
 */
package com.elletor.videoeditor.screenrecorder.ffview;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appsupport.mediapicker.glide.GlideApp;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.elletor.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.DimensionUtils;
import unnamed.ItemListAdapter;
import unnamed.LoadingListAdapter;

public class ConcatPanel extends BasePanel {
    private RecyclerView recyclerView;
    private ConcatAdapter adapter;
    /**
     * Adapter position of the selected video, kept between 1 and itemCount - 2 because the add
     * slots sit at both ends.
     */
    private int currentIndex = 1;
    /**
     * 0 means no add is pending, 1 means add at the front, 4 means add at the end; addItem reads
     * it and clears it.
     */
    private int pendingAction;
    private ConcatListener concatListener;
    // start | end drag directions
    private final int dragFlags = ItemTouchHelper.START | ItemTouchHelper.END;
    private int cornerRadius;
    private ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(dragFlags, 0) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcVH,
                              RecyclerView.ViewHolder targetVH) {
            // Items of different view types are never swapped.
            if(srcVH.getItemViewType() != targetVH.getItemViewType()) {
                return false;
            }
            int srcPos = srcVH.getAdapterPosition();
            int targetPos = targetVH.getAdapterPosition();
            // Dropping onto either add slot is refused, so the slots stay at both ends.
            if(targetPos == 0 || targetPos == adapter.getItemCount() - 1) {
                return false;
            }
            // Keeps the selection on the same video. Example: in [+, A, B, C, +] with A selected
            // at 1, dragging B from 2 onto 1 hits the target == currentIndex case, so currentIndex
            // becomes 2, where A lands after the swap.
            if(srcPos < targetPos) {
                if(targetPos == currentIndex)
                    currentIndex--;
                else if(srcPos == currentIndex)
                currentIndex = targetPos;
            } else {
                if (targetPos == currentIndex)
                    currentIndex++;
                else if (srcPos == currentIndex)
                    currentIndex = targetPos;
            }
            // The list is swapped in place first, then the listener gets the same positions, which
            // count the leading slot, so the first video is position 1.
            Collections.swap(adapter.getItems(), srcPos, targetPos);
            if(concatListener != null) {
                concatListener.onItemMoved(srcPos, targetPos);
            }
            adapter.notifyItemMoved(srcPos, targetPos);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (viewHolder != null) {
                // A dragged item is dimmed and gives a long-press vibration even if haptics are
                // off globally; clearView restores full opacity on release.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    viewHolder.itemView.setAlpha(0.6f);
                    viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants
                            .LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1.0f);
        }

        @Override
        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Add slots hold an Integer, so they get no drag directions and cannot be picked up.
            if(adapter.getItem(viewHolder.getAdapterPosition()) instanceof Integer)
                return 0;
            return super.getDragDirs(recyclerView, viewHolder);
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return 0;
        }
    };
    private final ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);

    public ConcatPanel(LayoutInflater inflater, ViewGroup parent, PanelListener panelListener) {
        super(inflater, parent, panelListener);
        // 4 dp converted to pixels for the thumbnail corners, with 8 px used if the conversion
        // gives zero or less.
        cornerRadius = DimensionUtils.dpToPx(root.getContext(), 4.f);
        if(cornerRadius <= 0) {
            cornerRadius = 8;
        }
        recyclerView = root.findViewById(R.id.recycler_listView);
        // Only the process button is wired here; item taps arrive through the adapter's
        // onItemClick.
        root.findViewById(R.id.btn_process).setOnClickListener(this);
    }

    public int getPendingAction() {
        return pendingAction;
    }

    /**
     * Each call replaces the adapter, attaches the one touch helper and starts from a single video,
     * selected, with no add pending.
     */
    public void loadItems(String videoPath) {
        currentIndex = 1;
        pendingAction = 0;
        // The list holds a leading add slot, the one video path, and a trailing add slot, so the
        // video sits at position 1.
        ArrayList list = new ArrayList();
        list.add(0);
        list.add(videoPath);
        list.add(0);
        adapter = new ConcatAdapter(root.getContext(), list);
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), RecyclerView
                .HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    public void addItem(String path) {
        // A front add inserts at position 1 and pushes the selected video one place right, so
        // currentIndex rises. Example: [+, A, +] with A at 1 becomes [+, X, A, +] with A at 2.
        if(pendingAction == 1) {
            currentIndex++;
            adapter.addItemAt(1, path, true);
            adapter.notifyItemChanged(currentIndex);
        } else if(pendingAction == 4){
            // An end add goes just before the trailing slot. Example: with 4 items pos is 3, and
            // scrolling to 4 brings the trailing slot into view.
            int pos = adapter.getItemCount() - 1;
            adapter.addItemAt(pos, path, true);
            recyclerView.scrollToPosition(pos + 1);
        }
        // With any other pending value the path is ignored, but the pending state is cleared in
        // every case.
        pendingAction = 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setConcatListener(ConcatListener concatListener) {
        this.concatListener = concatListener;
    }

    /**
     * The limit of 10 shown here is the same one onItemClick enforces.
     */
    private void showMaxError() {
        Context context = root.getContext();
        String msg = context.getString(R.string.dialog_message_max_concat_video,
                String.valueOf(10));
        new WeakAlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .show();
    }

    private class ConcatAdapter extends LoadingListAdapter<Object> {

        ConcatAdapter(Context context, ArrayList<Object> data) {
            super(context, data);
        }

        @Override
        public ItemListAdapter.ItemHolder createNormalHolder(ViewGroup parent, int viewType) {
            return new ConcatHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.simple_concat_video_item, parent, false));
        }

        @Override
        public void bindNormalItem(RecyclerView.ViewHolder normalItem, int position) {
            final ConcatHolder holder = (ConcatHolder)normalItem;
            // Video positions load a thumbnail with Glide from the stored path, center-cropped
            // with rounded corners and keyed on the path, skipping the memory cache. The two end
            // slots show the add icon instead.
            if(position != 0 && position != getItemCount() - 1) {
                GlideApp.with(getContext()).asBitmap().load(getItem(position))
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .transform(new Transformation[]{
                                new CenterCrop(),
                                new RoundedCorners(cornerRadius),
                        })
                        .signature(new androidx.appsupport.mediapicker.glide.c(getItem(position) instanceof String
                                ? (String) getItem(position) : null))
                        .into(holder.thumb);
            } else {
                holder.thumb.setImageResource(R.drawable.ic_add_rectangle_outline_black_24dp);
            }
            // Only the selected video shows the close button, so a close tap normally comes from
            // position currentIndex.
            holder.itemView.setSelected(currentIndex == position);
            holder.closeButton.setVisibility(currentIndex == position ? View.VISIBLE : View.INVISIBLE);
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Videos occupy positions 1 to itemsCount; removal runs only when more than
                    // one video exists, so the list never loses its last video.
                    int itemCount = getItemCount();
                    int pos = holder.getAdapterPosition();
                    int itemsCount = itemCount - 2;
                    if(itemsCount > 1) {
                        removeItem(pos, true);
                        if(concatListener != null) {
                            concatListener.onItemRemoved(pos);
                        }
                        // If the removed video was the last one, the selection moves back one.
                        // Example: in [+, A, B, C, +] closing C at 3 (itemsCount 3) sets
                        // currentIndex to 2. Otherwise the next video slides into pos and is
                        // rebound as selected.
                        if(pos == itemsCount) {
                            currentIndex = pos - 1;
                            notifyItemChanged(currentIndex);
                        } else {
                            notifyItemChanged(pos);
                        }
                        if(concatListener != null) {
                            // Old and new index are both passed as currentIndex because the
                            // selection is reported after the removal.
                            concatListener.onSelectionChanged(currentIndex, currentIndex);
                        }
                    }
                }
            });
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View view, int position) {
            super.onItemClick(holder, view, position);
            // The front slot reports action 0 (its position) and marks pendingAction 1 while fewer
            // than 10 videos exist; at 10 only the error dialog appears.
            if(position == 0) {
                int itemsCount = getItemCount() - 2;
                if(itemsCount < 10) {
                    pendingAction = 1;
                    notifyAction(position);
                } else {
                    showMaxError();
                }
            } else if(position == getItemCount() - 1) {
                int itemsCount = getItemCount() - 2;
                if(itemsCount < 10) {
                    pendingAction = 4;
                    notifyAction(position);
                } else {
                    showMaxError();
                }
            } else {
                // Tapping a video rebinds both the old and the new selection so the highlight and
                // close button move; tapping the selected one does nothing.
                if(currentIndex != position) {
                    int oldIndex = currentIndex;
                    currentIndex = position;
                    notifyItemChanged(oldIndex);
                    notifyItemChanged(currentIndex);
                    if(concatListener != null) {
                        concatListener.onSelectionChanged(oldIndex, currentIndex);
                    }
                }
            }
        }

        private class ConcatHolder extends ItemListAdapter.ItemHolder {
            private ImageView thumb;
            private View closeButton;

            ConcatHolder(View itemView) {
                super(itemView);
                thumb = itemView.findViewById(R.id.image_thumb);
                closeButton = itemView.findViewById(R.id.img_close);
            }
        }
    }

    @Override
    int getPanelType() {
        // Tags this panel's listener calls as type 8.
        return 8;
    }

    @Override
    int getLayoutId() {
        return R.layout.layout_video_concat;
    }

    /**
     * All positions are adapter positions, which include the leading add slot.
     */
    public interface ConcatListener {
        void onItemMoved(int fromIndex, int toIndex);
        void onItemRemoved(int pos);
        void onSelectionChanged(int old, int current);
    }
}
