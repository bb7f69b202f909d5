/*
 * Shows colours as round swatches and tracks one selected index; a click moves the selection and
 * redraws only the old and new rows, and getSelectedColor reads the colour at that index.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;

import java.util.ArrayList;

/**
 * Round colour swatches; a tap selects one, and the selected swatch gets a thick ring.
 */
public class ColorAdapter extends LoadingListAdapter<Integer> {

    /**
     * Position in the list, starting as defaultIndex; no range check is made here.
     */
    private int selectedIndex;

    public ColorAdapter(Context context, int defaultIndex, ArrayList<Integer> colors) {
        super(context, colors);
        this.selectedIndex = defaultIndex;
    }

    @Override
    public ItemHolder createNormalHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(getContext()).inflate(R.layout.simple_color_item, parent, false));
    }

    @Override
    public void bindNormalItem(RecyclerView.ViewHolder holder, int position) {
        boolean selected = position == selectedIndex;
        // Each bind makes a new drawable, so swatches never share stroke state; the selected one
        // gets a 4 dp black ring, the others a 1 dp grey one.
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(getItem(position));
        swatch.setStroke(DimensionUtils.dpToPx(getContext(), selected ? 4 : 1), selected ? Color.BLACK : Color.GRAY);
        holder.itemView.findViewById(R.id.color_view).setBackground(swatch);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, View view, int position) {
        // A click on the swatch that is already selected does nothing; otherwise the old and new
        // rows are both rebound, so only they redraw.
        if (selectedIndex != position) {
            int old = selectedIndex;
            selectedIndex = position;
            notifyItemChanged(old);
            notifyItemChanged(position);
        }
    }

    public int getSelectedColor() {
        return getItem(selectedIndex);
    }
}
