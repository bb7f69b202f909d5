/*
 * Lists mask bitmaps as tinted thumbnails and tracks one selected index. A row click moves the
 * selection and rebinds the old and new rows, setColors and setOuterColor change the tint rules,
 * and getSelectedBitmap returns the chosen mask's bitmap.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;

import java.util.ArrayList;

public class GestureColorAdapter extends LoadingListAdapter<MaskSpec> {

    private int selectedIndex;
    private int selectedColor;
    /**
     * Both colors stay 0 until setColors is called, and rows bound before that use 0 as their
     * tint.
     */
    private int defaultColor;
    private int outlineColorMode;

    public GestureColorAdapter(Context context, ArrayList<MaskSpec> list, int defaultIndex, int mode) {
        super(context, list);
        this.selectedIndex = defaultIndex;
        this.outlineColorMode = mode;
    }

    @Override
    public ItemHolder createNormalHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.simple_gesture_item, parent, false);
        return new GestureViewHolder(view);
    }

    @Override
    public void bindNormalItem(RecyclerView.ViewHolder holder, int position) {
        final MaskSpec maskItem = getItem(position);
        if (maskItem != null) {
            GestureViewHolder hld = (GestureViewHolder) holder;
            hld.thumbnail.setImageBitmap(maskItem.getBitmap());

            // The selected row always gets selectedColor. Otherwise OUTER masks get black when
            // outlineColorMode is -1 and 0xFFCCCCCC for any other mode, and the rest get
            // defaultColor. E.g. with selectedIndex 2, an OUTER mask at position 0 in mode -1 is
            // tinted black.
            int color = defaultColor;
            if (selectedIndex == position) {
                color = selectedColor;
            } else if (maskItem.getMode() == MaskSpec.MaskMode.OUTER) {
                color = outlineColorMode == -1 ? Color.BLACK : 0xFFCCCCCC ;
            }
            hld.thumbnail.setImageTintList(ColorStateList.valueOf(color));
        }
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, View view, int position) {
        super.onItemClick(viewHolder, view, position);

        if (selectedIndex != position) {
            int old = selectedIndex;
            selectedIndex = position;

            // Both rows are rebound, so the old one drops selectedColor and the new one takes it.
            notifyItemChanged(old);
            notifyItemChanged(position);
        }
    }

    public void setColors(int selectedColor, int defaultColor) {
        this.selectedColor = selectedColor;
        this.defaultColor = defaultColor;
    }

    /**
     * Stores color as selectedColor together with the mode, then rebinds the selected row and row
     * 0 so that both follow the new tint rules.
     */
    public void setOuterColor(int color, int mode) {
        this.selectedColor = color;
        this.outlineColorMode = mode;
        notifyItemChanged(selectedIndex);
        notifyItemChanged(0);
    }

    public Bitmap getSelectedBitmap() {
        MaskSpec item = getItem(selectedIndex);
        return item.getBitmap();
    }

    private static class GestureViewHolder extends ItemHolder {
        private ImageView thumbnail;

        GestureViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.gesture);
        }
    }
}
